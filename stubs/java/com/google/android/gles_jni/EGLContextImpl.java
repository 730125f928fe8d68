/* Stand-in for the device's EGL context (not the real renderer): its GL accepts every call and
   answers glGetString(GL_EXTENSIONS) from the system property "gl.extensions". */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	public static final String DEFAULT_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_OES_rgb8_rgba8 GL_OES_depth24";

	private final long mEGLContext;
	private final GL mGL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Class<?> type = method.getReturnType();
			if (method.getName().equals("glGetString")) {
				// GL names other than GL_EXTENSIONS get a fixed text, and boolean and int calls
				// give false and 0, where a device's context asks the driver.
				return (Integer) args[0] == GL10.GL_EXTENSIONS ? System.getProperty("gl.extensions", DEFAULT_EXTENSIONS) : "stand-in";
			} else if (type == boolean.class) {
				return false;
			} else if (type == int.class) {
				return 0;
			} else if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? (Object) (int) mEGLContext : "GL" + mEGLContext;
			}
			return null;
		}
	});

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		return mGL;
	}
}
