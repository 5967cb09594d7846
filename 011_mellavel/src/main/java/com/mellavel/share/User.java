package com.mellavel.share;

import java.io.Serializable;

/**
 * A person a file is shared with, known by e-mail address (the identity used in equals and
 * hashCode).
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String email;

	private final String name;

	public User(String email, String name) {
		this.email = email == null ? "" : email.toLowerCase();
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof User && email.equals(((User) other).email);
	}

	@Override
	public int hashCode() {
		return email.hashCode();
	}

	@Override
	public String toString() {
		return email;
	}
}
