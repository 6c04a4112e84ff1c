package app.zaldavio.phone.ui

/** Default `contentType` lambda for lazy list and grid items: every item gets a null content type. */
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?) = null
}
