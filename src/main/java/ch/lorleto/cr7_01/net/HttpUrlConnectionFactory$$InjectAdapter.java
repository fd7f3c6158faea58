/*
 * Dagger binding that builds HttpUrlConnectionFactory through its no-argument constructor. It has
 * no dependencies, so it needs no attach or member injection; the true flag marks it as a
 * singleton.
 */
package ch.lorleto.cr7_01.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link HttpUrlConnectionFactory}.
 * 
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

	public HttpUrlConnectionFactory$$InjectAdapter() {
		super("ch.lorleto.cr7_01.net.HttpUrlConnectionFactory", "members/ch.lorleto.cr7_01.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
	}

	@Override
	public HttpUrlConnectionFactory get() {
		return new HttpUrlConnectionFactory();
	}

}
