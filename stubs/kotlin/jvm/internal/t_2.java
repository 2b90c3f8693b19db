// Stand-in for a one-value holder (written in Java: Kotlin may not declare kotlin.* packages).
package kotlin.jvm.internal;

public final class t_2 {
    public final Object a;

    public t_2(Object a) {
        this.a = a;
    }
}
