/*
 * Maps each Stream to one display line for the stream list by formatting a fixed string resource
 * with the given label and the stream's name.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Function;

public final class StreamNameFunction implements Function {
    public final AudioPlayerFragment fragment;
    public final String label;

    /**
     * andThen and compose only forward to the interface defaults.
     */
    @Override // java.util.function.Function
    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        return Function.super.compose(function);
    }

    public StreamNameFunction(AudioPlayerFragment audioPlayerFragment, String label) {
        this.fragment = audioPlayerFragment;
        this.label = label;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        Stream stream = (Stream) obj;
        String name = stream._name;
        // The label and then the name fill the format's arguments, in that order.
        return this.fragment.getString(2131951649, this.label, name);
    }
}
