/*
 * An empty User whose single shared instance stands for the anonymous user; callers compare
 * against it by identity.
 */
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.security.acl.User;

/**
 * User implementation.
 */
public class UserImpl implements User {

	public static final UserImpl ANONYMOUS_USER = new UserImpl();
}
