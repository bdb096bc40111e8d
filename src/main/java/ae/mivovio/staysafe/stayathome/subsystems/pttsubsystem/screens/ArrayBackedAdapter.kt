package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.widget.BaseAdapter

abstract class ArrayBackedAdapter<T> : BaseAdapter() {
    private val backingArray = ArrayList<T>()

    var transactionListener = { it: List<T> -> }
    var totalDataSize = -1

    fun setData(v: Collection<T>?) {
        JobManager.runMain {
            // A null collection clears the list.
            val processed = preProcess(v ?: listOf())
            backingArray.clear()
            backingArray.addAll(processed)
            notifyDataSetChanged()
        }
    }

    // Copy first, since preProcess may hand back the backing array itself, which setData clears
    fun reApplyData() = setData(ArrayList(preProcess(backingArray)))

    /**
     * Starts replacing the objects at specified index
     * @param firstIndex starting index where the first element of [v] should be placed.
     * @param v values that should be copied in an incremental fashion
     */
    fun patch(firstIndex: Int, v: List<T>) {
        JobManager.runMain {
            // Writes into existing slots, so firstIndex + v.size must not exceed the current
            // count. patch cannot append.
            preProcess(v).forEachIndexed { index, t ->
                backingArray[index + firstIndex] = t
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Runs action on the matching items in place, outside JobManager.runMain and without
     * notifyDataSetChanged. Returns those same items, which bulkAction passes to
     * transactionListener.
     */
    fun update(predicate: (T) -> Boolean, action: (T) -> Unit) =
        backingArray.filter(predicate).map{
            action(it)
            it
        }

    fun bulkAction(predicate: (T) -> Boolean, action: (T) -> Unit) {
        transactionListener(update(predicate, action))
    }

    protected open fun preProcess(values: Collection<T>): Collection<T> = values

    fun insertItem(item: T, at: Int = 0) {
        JobManager.runMain {
            backingArray.add(at, item)
            notifyDataSetChanged()
        }
    }

    fun remove(item: T){
        JobManager.runMain {
            // Removes only the first equal item.
            backingArray.remove(item)
            notifyDataSetChanged()
        }
    }

    fun set(position: Int, value: T) {
        JobManager.runMain {
            backingArray[position] = value
            notifyDataSetChanged()
        }
    }

    fun delete(position: Int) {
        JobManager.runMain {
            backingArray.removeAt(position)
            notifyDataSetChanged()
        }
    }

    override fun getItem(position: Int): T = backingArray[position]

    /**
     * Ids are positions, so an item's id changes whenever items before it are inserted or deleted.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = backingArray.size
}
