/*
 * Supplies an IntPredicate that accepts a permission check result only when it reports a grant;
 * the predicates built by and, or and negate call back into this test for their own answers.
 */
package com.quavaren.wallaby;

import android.content.pm.PackageManager;

import java.util.function.IntPredicate;

/**
 * Matches only the value 0, which is PackageManager.PERMISSION_GRANTED; both kind values behave
 * the same.
 */
public final class PermissionGrantedPredicate implements IntPredicate {
    /**
     * Read only by the switches below, and every value reaches a branch, since each switch ends in
     * default.
     */
    public final int kind;

    public PermissionGrantedPredicate(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.IntPredicate
    public final IntPredicate and(IntPredicate intPredicate) {
        switch (this.kind) {
            default:
                // and, negate and or use the standard IntPredicate compositions.
                return IntPredicate.super.and(intPredicate);
        }
    }

    @Override // java.util.function.IntPredicate
    public final IntPredicate negate() {
        switch (this.kind) {
            case 0:
                return IntPredicate.super.negate();
            default:
                return IntPredicate.super.negate();
        }
    }

    @Override // java.util.function.IntPredicate
    public final IntPredicate or(IntPredicate intPredicate) {
        switch (this.kind) {
            default:
                return IntPredicate.super.or(intPredicate);
        }
    }

    @Override
    public final boolean test(int i) {
        // A denied result, PackageManager.PERMISSION_DENIED or -1, gives false, and so does any
        // other nonzero value.
        switch (this.kind) {
            case 0:
                if (i == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
                return false;
            default:
                if (i == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
                return false;
        }
    }
}
