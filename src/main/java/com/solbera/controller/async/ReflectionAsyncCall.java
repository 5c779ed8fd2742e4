/*
 * Calls, by reflection, the one public instance method that a given class declares, on a
 * Handlerable target with fixed arguments. As an AsyncCallable it can be carried in a message to
 * an AsyncUtils handler.
 */
package com.solbera.controller.async;

import com.solbera.controller.async.callback.Handlerable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionAsyncCall implements AsyncCallable {

	private Handlerable handlerable;
	private Object[] params;
	private Method method;
	
	@SuppressWarnings("rawtypes")
	public ReflectionAsyncCall(Handlerable handlerable, Class clazz, Object[] params) {
		assert clazz.isAssignableFrom(handlerable.getClass());
		
		this.handlerable = handlerable;
		this.params = params;
		this.method = getCallbackMethod(handlerable, clazz);
		if (method == null) {
			throw new IllegalArgumentException("Cannot find the unique callback method in the class: " + handlerable.getClass());
		}
	}
	
	/**
	 * Inherited methods are not seen, because getDeclaredMethods is used. A second match returns
	 * null at once, so finding no method or two methods both lead to the constructor's
	 * IllegalArgumentException.
	 */
	private Method getCallbackMethod(Object handlerable, Class clazz) {
		Method method = null;
		for (Method m : clazz.getDeclaredMethods()) {
			if ((m.getModifiers() & Modifier.PUBLIC) != 0
			 && (m.getModifiers() & Modifier.STATIC) == 0) {
				if (method != null) {
					return null;
				}
				method = m;
			}
		}
		return method;
	}
	
	public void call() {
		try {
			// The argument count and types must fit the method, or invoke throws
			// IllegalArgumentException, which is not caught here.
			method.invoke(handlerable, params);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

}
