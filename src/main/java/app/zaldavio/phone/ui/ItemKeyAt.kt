package app.zaldavio.phone.ui

/** Maps a grid index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Keys must be unique across items, and an index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
