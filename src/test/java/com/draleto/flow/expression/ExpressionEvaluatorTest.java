/*
 * Exercises ExpressionEvaluator on one fixed order event. It covers #{...} paths into the JSON,
 * literals and ${...} system properties, comparisons of numbers, strings, booleans and dates, &&
 * and ||, and the error for ordering strings.
 */
package com.draleto.flow.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draleto.common.util.JsonHelper;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class ExpressionEvaluatorTest {

    private static final String EVENT = "{\"order\": {\"id\": 7, \"price\": 12.5, \"status\": \"NEW\", \"paid\": true,"
            + " \"createdAt\": 1714557600000, \"items\": [{\"sku\": \"a\", \"qty\": 2}, {\"sku\": \"b\", \"qty\": 5}]},"
            + " \"limit\": 7}";

    /**
     * Parses EVENT afresh on each call and returns the raw value of the result, so tests compare
     * against Long, String, Boolean or null.
     */
    private static Object evaluate(String expression) throws Exception {
        JsonNode event = JsonHelper.parse(EVENT);
        return ExpressionEvaluator.evaluate(expression, event).getValue();
    }

    @Test
    public void readsValuesOfTheEvent() throws Exception {
        assertEquals(7L, evaluate("#{limit}"));
        assertEquals("NEW", evaluate("#{order.status}"));
        // items[0] indexes the array; items[sku=="b"] selects the element whose sku is b, so qty
        // is 5.
        assertEquals(2L, evaluate("#{order.items[0].qty}"));
        assertEquals(5L, evaluate("#{order.items[sku==\"b\"].qty}"));
        assertEquals("a && b", evaluate("\"a && b\""));
        // Text outside #{...} is kept, giving order- followed by the id 7.
        assertEquals("order-7", evaluate("order-#{order.id}"));
        assertNull(evaluate("#{order.coupon.code}"));
        System.setProperty("fes.test.region", "EU");
        assertEquals("EU", evaluate("\"${fes.test.region}\""));
    }

    @Test
    public void comparesEachValueFamily() throws Exception {
        assertEquals(true, evaluate("#{order.items[1].qty} >= 5"));
        assertEquals(true, evaluate("#{order.price} > 10.5"));
        assertEquals(false, evaluate("#{order.price} != 12.5"));
        // The test expects string equality to ignore case: NEW equals new.
        assertEquals(true, evaluate("#{order.status} == \"new\""));
        assertEquals(true, evaluate("#{order.paid} == true"));
        // createdAt is epoch milliseconds: 1714557600000 is 2024-05-01T10:00:00Z, which the next
        // line expects to be equal, and it is before 2024-06-01.
        assertEquals(true, evaluate("#{order.createdAt} < 2024-06-01"));
        assertEquals(true, evaluate("2024-05-01T10:00:00Z == #{order.createdAt}"));
    }

    @Test
    public void combinesConditionsAndComparesTwoPaths() throws Exception {
        // 7 == 7 holds but paid is true, so && gives false; in the next line the second side alone
        // makes || true.
        assertEquals(false, evaluate("#{order.id} == 7 && #{order.paid} == false"));
        assertEquals(true, evaluate("#{order.id} == 8 || #{order.paid} == true"));
        assertEquals(true, evaluate("#{order.id} == #{limit}"));
        // Two paths compare by value: id 7 equals limit 7 but not qty 2.
        assertEquals(false, evaluate("#{order.id} == #{order.items[0].qty}"));
    }

    @Test
    public void refusesToOrderStrings() throws Exception {
        try {
            evaluate("#{order.status} > \"A\"");
            fail("strings have no order");
        } catch (ExpressionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("operator > is not allowed for strings"));
        }
    }
}
