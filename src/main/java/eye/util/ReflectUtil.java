/*
 * Reflection helpers for checking types and finding classes, fields and methods, reading and
 * writing static fields, copying or nulling instance fields, and finding caller frames. Most
 * methods rethrow checked reflection exceptions unchecked. The getStaticFields methods set fields
 * accessible before returning them, and filterByConstants relies on that when it reads values. The
 * stack-trace methods derive frame indices relative to their own frames, so adding a wrapper call
 * between them shifts the results.
 */
package eye.util;

import com.google.common.reflect.ClassPath;

import eye.util.logging.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ReflectUtil {

	public static void checkExtends(Class classA, Class classB) {
		// Passes when classA is classB, a subclass of it, or an implementer of it.
		if (classB.isAssignableFrom(classA) == false) {
			throw new UtilException(shortName(classA) + " does not implement "
																	+ shortName(classB));
		}
	}

	/**
	 * Nulls each declared field whose type is assignable to type. The null receiver passed to set
	 * targets static fields.
	 */
	public static void clearStaticFields(Class clazz, Class type) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			try {
				if (type.isAssignableFrom(field.getType()) == false) {
					continue;
				}

				field.setAccessible(true);
				field.set(null, null);
			} catch (IllegalArgumentException|IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Shallow copy through the zero arg constructor, skipping fields whose names contain any of skipFields */
	public static <X>  X copy(X object, String... skipFields) {
		// getConstructors only returns public constructors, so a class whose only no-arg
		// constructor is non-public is rejected here.
		Constructor constructorToUse = null;
		for (Constructor constructor: object.getClass().getConstructors()) {
				if (constructor.getParameterTypes().length == 0) {
					constructorToUse = constructor;
					constructorToUse.setAccessible(true);
					break;
				}
		}
		if (constructorToUse == null) {
			throw new IllegalStateException(object + " must have a zero arg constructor in order to be copied");
		}
		try {
			X copy = (X) constructorToUse.newInstance();
			// Includes inherited fields. Values are assigned by reference, so copies share any
			// mutable objects with the source.
			for (Field field : FieldUtils.getAllFields(object.getClass())) {
				// static members belong to class, not object
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				// This is a substring match: a skip entry "id" also skips a field named "width".
				// With no entries, nothing is skipped.
				if (StringUtils.containsAny(field.getName(), skipFields)) {
					continue;
				}
				field.setAccessible(true);
				Object valueToCopy = field.get(object);
				field.set(copy, valueToCopy);
			}
			return copy;
		} catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException rare) {
			throw new IllegalStateException("Could not copy " + object, rare);
		}
	}

	/**
	 * Swaps each "SimpleName.FIELD" reference for the static field's value. Example: base
	 * "max=Config.LIMIT" with Config.LIMIT = 5 becomes "max=5", and a null value is written as
	 * "null". The bare-name contains test only decides whether a replacement is attempted.
	 */
	public static String filterByConstants(String base, Class clazz) {
		for (Field field: getStaticFields(clazz, null)) {
			if (base.contains(field.getName())) {
				try {
					base = base.replace(clazz.getSimpleName() + "." + field.getName(), field.get(null) + "");
				} catch (IllegalArgumentException|IllegalAccessException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return base;
	}

	/** Name of method called by caller */
	public static String getCallingMethod() {
		// The argument 1 skips this method's own frame, so the result is the frame of the method
		// that called getCallingMethod.
		return getCallingMethodHandle(1);
	}

	/** Skips stack frames that belong to lambdas */
	public static String getCallingMethodHandle(int i) {
		// Index 0 is this method itself, and the increment makes i count frames above the direct
		// caller: i = 0 returns the caller's own frame. From there it moves up past frames whose
		// text contains "lambda" in any case. The result is the full frame string, including
		// class, method, file and line.
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		i++;
		for (; i < elements.length; i++) {
			StackTraceElement elem = elements[i];
			if ( !StringUtils.containsIgnoreCase(elem.toString(), "lambda")) {
				break;
			}
		}
		String methodName = elements[i].toString();
		return methodName;
	}

	/** Note : this dies if it is not found! */
	public static String getCallingMethodHandle(String skipping) {
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		
		// Scans down from the top for the first run of frames that contain skipping, and stops at
		// the first frame after that run. The search fails both when the text never appears and
		// when the run reaches the bottom of the stack.
		int i = 0;
		boolean foundSkipping = false;
		for (; i < elements.length; i++) {
			StackTraceElement elem = elements[i];
			if (elem.toString().contains(skipping)) {
				foundSkipping = true;
			} else if (foundSkipping) {
				// found delegate method
				break; 
			}
		}

		if (i == elements.length) {
			throw new IllegalStateException(skipping + " was not in stack trace");
		}

		// The nested call adds one frame, so index i + 1 here resolves to the frame just past the
		// delegate. Example: with frames [this, Log.a, Log.b, Wrapper.log, App.run] and skipping
		// "Log.", the scan stops at Wrapper.log (i = 3), and the result is App.run.
		return getCallingMethodHandle(i + 1);
	}

	public static Class getClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a list includes all avail classes in the passed package
	 */
	public static List<Class> getClassesInPackage(String packagenom)
	{
	    // Uses the context class loader. Only top-level classes directly in the named package are
	    // included, not those in subpackages.
	    List<Class> accum = new ArrayList<>();
	    ClassLoader loader = Thread.currentThread().getContextClassLoader();
	    try {
		    ClassPath classpath = ClassPath.from(loader);
		    for (ClassPath.ClassInfo classInfo : classpath.getTopLevelClasses(packagenom)) {
				    // skip classes whose simple name ends with an underscore
				    if (!classInfo.getSimpleName().endsWith("_")) {
					    accum.add(classInfo.load());
				    }
		    }
	    } catch (IOException e) {
		    throw ExceptionUtil.wrap(e);
	    }

	    return accum;
	}

	public static Field getField(Object obj, String fieldName) {
		// The true flag lets the search find non-public fields, and it also looks through
		// superclasses.
		return FieldUtils.getField(obj.getClass(), fieldName, true);
	}

	public static <T> T getFieldValue(Object obj, String fieldName) {
		Field field = getField(obj, fieldName);
		try {
			// The unchecked cast means a type mismatch surfaces as ClassCastException where the
			// caller assigns the result.
			return (T) field.get(obj);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static <T> T getInstance(String className) {
		try {
			Class clazz = Class.forName(className);
			// Class.newInstance requires an accessible no-argument constructor.
			return (T) clazz.newInstance();
		} catch (ClassNotFoundException | InstantiationException| IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static Object getInstanceFromCustomMap(String value, Map customClasses) {
		// customClasses maps a key to a Class. A missing key throws, listing the known keys.
		Class c = (Class) customClasses.get(value);
		if (c == null) {
			throw new UtilException(value 
				+ " was not represented to custom class keys "
				+ customClasses.keySet());
		}
		try {
			return c.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("Unexpected exception: ", e);
		}
	}

	public static Method getMethod(Class clazz, String key) {
		// Searches public methods, including inherited ones. With overloads, whichever one
		// getMethods lists first wins. getNamedMethod below does the same search but returns null
		// instead of throwing.
		for (Method method: clazz.getMethods()) {
			if (method.getName().equals(key)) {
				return method;
			}
		}
		throw new IllegalStateException("Cannot find " + key + " in " + clazz);
	}

	public static Method getNamedMethod(Class clazz, String methodName) {
		Method[] theMethods = clazz.getMethods();
		for (Method theMethod : theMethods) {
			if (methodName.equals(theMethod.getName())) {
				return theMethod;
			}
		}

		return null;
	}

	public static Method getStackTraceMethod(int depth) {
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		// Depth 0 is this method and 1 is its caller. Only public methods can be found, so for
		// other methods the result is null.
		String className = elements[depth].getClassName();
		String methodName = elements[depth].getMethodName();
		Class clazz = null;
		Method method = null;
		try {
			clazz = Class.forName(className);
			method = getNamedMethod(clazz, methodName);

			return method;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Field getStaticField(final Class clazz, String fieldName) {

		// The name is upper-cased without adding underscores, so "maxSize" looks up MAXSIZE. Only
		// fields declared on clazz itself are searched.
		fieldName = fieldName.toUpperCase();
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			throw notFoundError(clazz, "field " + fieldName);
		} 
	}

	public static List getStaticFields(Class clazz) {
		return getStaticFields(clazz, null);
	}

	public static List<Field> getStaticFields(Class clazz, Class type) {
		List accum = new ArrayList<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field: fields) {
			// A null type includes every static field; otherwise a field must also be assignable
			// to type.
			boolean include = isStatic(field);
			if (type != null) {
				include = type.isAssignableFrom(field.getType()) && isStatic(field);
			}
			if (include) {
				try {
					field.setAccessible(true);
					accum.add(field);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return accum;
	}

	public static List getStaticFieldsContent(Class clazz, Class type) {
		List accum = new ArrayList<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field: fields) {
			boolean include = true;
			if (type != null) {
				include = type.isAssignableFrom(field.getType());
			}
			if (include && isStatic(field)) {
				try {
					field.setAccessible(true);
					Object value = field.get(null);
					// Null values are left out, so the list can be shorter than the number of
					// matching fields.
					if (value != null) {
						accum.add(value);
					}
				} catch (IllegalArgumentException|IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return accum;
	}

	public static List getStaticFieldsContent(Class clazz, Pattern p) {
		List accum = new ArrayList<>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field: fields) {
			// matches() requires the whole name to match: "COLOR_.*" accepts COLOR_RED but not
			// DARK_COLOR_RED.
			boolean include = p.matcher(field.getName()).matches() && isStatic(field);
			if (include) {
				try {
					field.setAccessible(true);
					Object value = field.get(null);
					if (value != null) {
						accum.add(value);
					}
				} catch (IllegalArgumentException|IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return accum;
	}

	public static Object getStaticValue(Field f) {
		try {
			return f.get(null);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException("Unexpected ReflectUtil exception: ", e);
		}
	}
	
	public static boolean isAbstract(Class clazz) {
		return Modifier.isAbstract(clazz.getModifiers());
	}

	public static boolean isFinal(Field f) {
		// Tests the FINAL modifier bit directly.
		return (f.getModifiers() & Modifier.FINAL) > 0;
	}

	public static boolean isStatic(Field f) {
		return Modifier.isStatic(f.getModifiers());
	}

	public static void nullify(Object o) {
		if (o == null) {
			return;
		}
		// Covers inherited fields too. Primitive and static fields keep their values, and a failed
		// set is logged rather than thrown.
		Field[] fields = FieldUtils.getAllFields(o.getClass());
		for (Field field : fields) {
			
			// don't null them out if they are java component or swing

			Package myPackage = field.getDeclaringClass().getPackage();
			// Only fields declared in exactly these two packages are kept; subpackages such as
			// javax.swing.text do not match.
			if (myPackage.equals(Package.getPackage("java.awt")) 
					|| myPackage.equals(Package.getPackage("javax.swing"))) {
				continue;
			}
			field.setAccessible(true);
			if (field.getType().isPrimitive()) {
				continue;
			}

			if (isStatic(field)) {
				continue;
			}
			try {
				field.set(o, null);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				Log.severe(e);
			}
		}
	}

	/** Util to print out methods */
	public static void printMethods(Object obj) {
		final Class clazz = obj.getClass();
		Method[] methods = clazz.getMethods();
		for (Method method: methods) {
			String methodName = method.getName();
			System.out.println("Name: " + methodName);
		
			String methodReturn = method.getReturnType().getName();
			System.out.println("   Return Type: " + methodReturn);
		
			Class[] methodParams = method.getParameterTypes();
			System.out.print("   Parameter Types:");
			for (Class methodParam: methodParams) {
				String paramName = methodParam.getName(); 
				System.out.print(" " + paramName); 
			}
			System.out.println(); 
		
		}
	}

	/**
	 * Uses getStaticField, so codeName is upper-cased before the lookup.
	 */
	public static void setStaticField(Class it, String codeName, Object value) {
		Field f = getStaticField(it, codeName);
		try {
			f.set(null, value);
		} catch (IllegalArgumentException|IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static String shortName(Class x) {
		String name = x.getName();
		// Keeps everything after the last dot: "a.b.Outer$Inner" gives "Outer$Inner", and a name
		// with no dot is returned whole.
		name = name.substring(name.lastIndexOf(".") + 1);
		return name;
	}

	public static String shortName(Object x) {
		return shortName(x.getClass());
	}

	static RuntimeException notFoundError(Class clzz, String message) {
		// Returns the exception rather than throwing it, so callers write throw
		// notFoundError(...).
		return new RuntimeException(message + " was not found in class " + clzz);
	}

}
