// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

	/** Calls the named public method, which takes no arguments, and returns its result. */
	public static Object invokeMethodOnObject(Object target, String methodName, boolean setAccessible, IModuleFeedbackChannel feedback)
			throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		Method method;
		try {
			method = target.getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			throw new ReflectionLookupException(target.getClass().getName() + " has no method " + methodName + "()");
		}
		if (setAccessible) {
			method.setAccessible(true);
		}
		return method.invoke(target);
	}
}
