package com.pelmerio.commons.security.acl;

/**
 * A user.
 */
public interface User {
}
