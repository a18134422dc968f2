package f.c.a.b.h.r;

import java.util.AbstractList;
import java.util.Collection;

/** Stand-in for the immutable list ML Kit uses (ML Kit bundles it under this internal name, which no served package has): a copy that cannot be changed. */
public final class m_2<E> extends AbstractList<E> {

    private final Object[] items;

    private m_2(Object[] items) {
        this.items = items;
    }

    public static <E> m_2<E> v(Collection<? extends E> items) {
        return new m_2<>(items.toArray());
    }

    public static <E> m_2<E> x() {
        return new m_2<>(new Object[0]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
