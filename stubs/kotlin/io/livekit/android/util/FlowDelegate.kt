// Stand-in for io.livekit.android.util's observable properties (LiveKit Android SDK): a property
// declared `by FlowDelegate(initial)` can be watched as `owner::property.flow`.
package io.livekit.android.util

import kotlin.jvm.internal.CallableReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FlowDelegate<T> internal constructor(initial: T) : ReadWriteProperty<Any?, T> {
    internal val state = MutableStateFlow(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        state.value = value
    }
}

/**
 * The current value and every later one of a bound property reference whose property is declared
 * `by FlowDelegate`. The delegate is read from its JVM field (`<name>$delegate`), so kotlin-reflect
 * is not needed.
 */
@Suppress("UNCHECKED_CAST")
val <T> KProperty0<T>.flow: StateFlow<T>
    get() {
        val owner = (this as CallableReference).boundReceiver
        val field = owner.javaClass.getDeclaredField("$name\$delegate").apply { isAccessible = true }
        return (field.get(owner) as FlowDelegate<T>).state
    }
