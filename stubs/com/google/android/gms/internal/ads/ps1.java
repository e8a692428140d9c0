package com.google.android.gms.internal.ads;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stand-in: Kotlin's null-check helpers (kotlin.jvm.internal.Intrinsics) under the shrunk name
 * that the decompiled Kotlin code calls; each hands on to the real method.
 */
public final class ps1
{
    public static boolean a(Object first, Object second)
    {
        return Intrinsics.areEqual(first, second);
    }

    public static void c(Object value)
    {
        Intrinsics.checkNotNull(value);
    }

    public static void e(Object value, String expression)
    {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void f(Object value, String parameter)
    {
        Intrinsics.checkNotNullParameter(value, parameter);
    }

    public static int g(int first, int second)
    {
        return Intrinsics.compare(first, second);
    }

    public static void r(String property)
    {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }
}
