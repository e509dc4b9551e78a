/*
 * Maps an int to whatever one of two static ExternalEmbedder calls returns: selector 0 calls c,
 * and every other selector, negatives included, calls b.
 */
package app.compat;

import org.apache.tika.embedder.ExternalEmbedder;

@SuppressWarnings("all")
public final class EmbedderIntFunction implements java.util.function.IntFunction {
    public final int selector;
    public EmbedderIntFunction(int selector) { this.selector = selector; }
    @Override public final Object apply(int value) {
        switch (selector) {
            case 0: return ExternalEmbedder.c(value);
            default: return ExternalEmbedder.b(value);
        }
    }
}
