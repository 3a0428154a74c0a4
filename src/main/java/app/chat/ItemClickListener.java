package app.chat;

/**
 * Package-private, so only classes in app.chat can implement or reference it.
 */
interface ItemClickListener {
    void onItemClick(int i);
}
