/*
 * Runs a module's setup through reflection, using class and method names produced by
 * ClassNameResolver at call time.
 */
package app.crypto

import android.app.Activity
import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class ModuleLoaderActivity(private val context : Context) : Activity(),
    ModuleHost {

    override fun invokeModuleInit() {
        // Because getApplicationContext is overridden below, this reads the application context of
        // the constructor's context, not of this activity.
        val context = applicationContext.applicationContext
        val module = Class.forName(ClassNameResolver.resolveClassName("", '{', '\u0004'))
        // Finds a public method on the resolved class that takes one parameter of a second
        // resolved class, which must accept the context.
        val loadModuleMethod: Method = module.getMethod(
            ClassNameResolver.resolveMethodName(
                "",
                '\u00a1',
                'o',
                '\u0000'
            ), Class.forName(ClassNameResolver.resolveClassName("", '\u009e', '\u0003'))
        )
        try {
            // A null receiver works only if the found method is static.
            loadModuleMethod.invoke(null, context)
        } catch (e: InvocationTargetException) {
            // Rethrows the exception raised inside the called method rather than the reflection
            // wrapper.
            throw e.cause!!
        }
    }

    override fun getApplicationContext(): Context = context
}
