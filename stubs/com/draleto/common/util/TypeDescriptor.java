// Stand-in for the platform's common library: asks JsonHelper for the plain JSON value
// (lists, maps, numbers, strings) instead of a bean.
package com.draleto.common.util;

public class TypeDescriptor {
}
