package ccc71.utils;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * A LinkedList kept in comparator order by add only. The inherited insertion methods do not sort.
 */
public class ccc71_sorted_list<K> extends LinkedList<K> {

	private static final long serialVersionUID = 2250225398100659440L;
	protected Comparator<K> order;
	
	public ccc71_sorted_list(Comparator<K> listOrder) {
		order = listOrder;
	}

	public Comparator<K> getComparer() {
		return order;
	}

	@Override
	public boolean add(K elementToAdd) {
		// Always inserts, so duplicates are kept.
		super.add(insertionIndexOf(elementToAdd),
				elementToAdd);
		return true;
	}
	
	public synchronized void resort() {
		final Object[] array = toArray();
		// Above 80 elements, shell sort the array and append it as is. Otherwise reinsert one by
		// one, which is quadratic.
		if (array.length > 80) { // faster if we use special sort
			sort((K[])array);
			// Empties the list; the elements are held in the array.
			removeAll(this);
			addUnsorted((K[])array);
		}
		else { // faster if we use simple insert
			removeAll(this);
			add((K[])array);
		}
	}

	protected void addUnsorted(K[] elementsToAdd) {
		int N = elementsToAdd.length;
		for (int index = 0; index < N; index++)
			super.add(elementsToAdd[index]);
	}
	
    protected void add(K[] elementsToAdd) {
		final int N = elementsToAdd.length;
		for (int index = 0; index < N; index++)
			add(elementsToAdd[index]);
    }

	/**
	 * Shell sort with gap (5*size-1)/11, and a final gap of 1 once size drops below 5. Example for
	 * 100 elements: 45, 20, 9, 4, 1.
	 */
	protected void sort(K[] list) {	
		Comparator<K> order = this.order;
		int highIndex = list.length-1; // index of last element
		int size = list.length; 
        // Loop: diminish the increment size.
        while (size > 1)
        {
            // Determine the next increment size for diminish-increment phase.
        	if (size < 5)
        		size = 1;
        	else
        		size = (5*size - 1)/11;	
        	final int stopIndex = highIndex - size;

            // Loop: sort the disjoint hyper-lists by insertion sort.
            for (int sortChain = stopIndex; sortChain >= 0; --sortChain)
            {
                // Select next element to insert into hyper-list.
                final K insertMe = list[sortChain];
                // Determine location of insertion within hyper-list.
                int k;
                for(k=sortChain + size; k<= highIndex && order.compare(insertMe,list[k]) > 0; k=k+size)
	                	list[k - size] = list[k];
	            // Insert element into the proper position within hyper-list.
	            list[k - size] = insertMe;
            } // Repeat insertions until at end of chain.
        } // Repeat loop for new increment size.
	}
	
	/**
	 * Scans back from the tail, so a new element goes after any equal ones. Input that is already
	 * in order costs one comparison per element.
	 */
	protected int insertionIndexOf(K elementToAdd) {
		int i = super.size();
		while (i > 0 && order.compare(elementToAdd, get(i-1)) < 0) i--;
		return i;
	}
}
