/*
 * Holds a non-null Java Class, checked by h.b, which throws IllegalArgumentException on null, and
 * returns it from a(). toString adds that Kotlin reflection is not available.
 */
package a.a.b.b;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class c implements b, a.a.d.b<Object> {

    @NotNull
    private final Class<?> a_5;

    public c(@NotNull Class<?> jClass) {
        h.b(jClass, "jClass");
        this.a_5 = jClass;
    }

    @NotNull
    @Override
    public Class<?> a() {
        return a_5;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Requires other to be a c, then compares null-safely through h.a.
        return other instanceof c &&
                h.a(a.a.b.a_2.a(this),
                a.a.b.a_2.a((a.a.d.b) other));
    }

    @Override
    public int hashCode() {
        return a.a.b.a_2.a(this).hashCode();
    }

    @NotNull
    @Override
    public String toString() {
        return a().toString() + " (Kotlin reflection is not available)";
    }

}
