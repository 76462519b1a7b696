// Stand-in for the platform's Spring helper: a Spring context loaded from XML text.
package com.draleto.common.spring;

import java.nio.charset.StandardCharsets;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class SpringContext {

    private final GenericXmlApplicationContext context;

    private SpringContext(GenericXmlApplicationContext context) {
        this.context = context;
    }

    public static SpringContext loadFromString(String xml) {
        return new SpringContext(new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8))));
    }

    public Object getBean(String name, Object[] args) {
        return context.getBean(name, args);
    }

    public void destroy() {
        context.close();
    }
}
