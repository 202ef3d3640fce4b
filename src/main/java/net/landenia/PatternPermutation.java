/*
 * Generates every ordering of an array in place, using a chain of instances with one per position.
 * Each level places candidates at objs[baseIndex] by swapping and lets its sub-permutation reorder
 * the positions after it. next() advances the deepest level that can still move, and getTarget
 * returns the shared array in its current order.
 */
package net.landenia;

/**
 * 配列内パターンを生成する
 *
 * @param <T> 要素の型
 * <pre>
 * PatternPermutation<LayoutImgInfo> p = new PatternPermutation(array);
 * LayoutImgInfo[] items = p.getTarget();
 * while(p.next()){
 * 		System.out.println(p.getTarget());
 * }
 * </pre>
 *
 */
public class PatternPermutation<T> {
    private T[] objs;

    private int baseIndex;

    private int index;

    private PatternPermutation<T> subPermutation;

    public PatternPermutation(T[] objs) {
        // The clone keeps the caller's array unchanged; all levels of the chain swap inside this
        // one copy.
        this(0,0,objs.clone());
    }
    
    @SuppressWarnings("rawtypes")
    private PatternPermutation(int baseIndex , int index, T[] objs) {
        // A null or empty array is rejected with IllegalArgumentException.
        if (objs == null || objs.length == 0)
                throw new IllegalArgumentException();

            this.baseIndex = baseIndex;
            this.index = index;
            this.objs = objs;

            if (this.index < this.objs.length - 1){
                // The last position gets no sub-permutation, so its next() always returns false.
                this.subPermutation = new PatternPermutation(++baseIndex,++index,this.objs);
            }
    }
    public T[] getTarget(){	//現在のobj
        return objs;
    }

    public boolean next() {
        if (this.subPermutation == null)
            return false;

        if (this.subPermutation.next())
            return true;

        // Swapping back first restores the suffix; when a level runs out, it is left in its
        // starting order, e.g. [A,B,C] yields ABC, ACB, BAC, BCA, CBA, CAB, with next() true five
        // times.
        this.swap(this.baseIndex, this.index);

        if (++this.index >= this.objs.length) {
            this.index = this.baseIndex;
            return false;
        }

        this.swap(this.index, this.baseIndex);

        return true;
    }

    private void swap(int i, int j) {
        T temp = this.objs[i];
        this.objs[i] = this.objs[j];
        this.objs[j] = temp;
    }
}
