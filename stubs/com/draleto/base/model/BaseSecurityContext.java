// Stand-in for the platform's security model: the security context of a thread.
package com.draleto.base.model;

public class BaseSecurityContext {
}
