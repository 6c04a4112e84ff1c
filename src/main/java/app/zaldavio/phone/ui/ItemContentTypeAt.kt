package app.zaldavio.phone.ui

/** Maps a grid index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, as in ItemKeyAt.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
