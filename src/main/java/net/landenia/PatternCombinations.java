/*
 * Enumerates every r-element combination of a list, eagerly and in ascending index order. The
 * constructor runs the recursive compute once and stores each combination. It then keeps a single
 * iterator that next, hasNext and iterator() all share, so the results can be walked through only
 * once; getCombinations and count read the stored list.
 */
package net.landenia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 組み合わせの全パターン
 *
 * @param <T>
 */
public class PatternCombinations<T>
                                         implements Iterator {
    /** 選択する要素数(nCrのr) */
    private int r;

    private List<T> list;

    private int[] index;

    private boolean[] visited;

    private List<List<T>> combinations;

    /** 組合せのIterator */
    private Iterator<List<T>> iterator;

    public PatternCombinations(List<T> list, int r) {
        this.list = list;
        this.index = new int[r];
        this.visited = new boolean[list.size()];
        this.combinations = new ArrayList<List<T>>();
        this.r = r;
        compute(0);
        iterator = combinations.iterator();
    }

    /**
     * 再帰的に組合せを生成し保持する。
     *
     * @param row 現在選択中の位置
     */
    private void compute(int row) {
        // When row reaches r, index holds r chosen positions; with r = 0 this yields one empty
        // combination, and with r larger than the list size no combination is produced.
        if (row == r) {
            List<T> combination = new ArrayList<T>();
            for (int i = 0; i < index.length; i++) {
                combination.add(list.get(index[i]));
            }
            combinations.add(combination);
        } else {
            for (int i = 0; i < list.size(); i++) {
                // Requiring each index to exceed the previous one keeps the positions strictly
                // increasing, so each subset appears once, e.g. [A,B,C] with r = 2 gives [A,B],
                // [A,C], [B,C].
                if (row == 0 || (!visited[i] && index[row - 1] < i)) {
                    visited[i] = false;
                    index[row] = i;
                    compute(row + 1);
                    visited[i] = false;
                }
            }
        }
    }

    public List<List<T>> getCombinations() {
        return combinations;
    }

    public int count() {
        return combinations.size();
    }
    
    // 以下Iterator実装

    public List<T> next() {
        return iterator.next();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public void remove() {
    }

    /**
     * Returns the same iterator that next() advances, so any consumer shares one position.
     */
    public Iterator<List<T>> iterator() {
        return iterator;
    }
}
