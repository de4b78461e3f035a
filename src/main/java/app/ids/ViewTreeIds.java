/*
 * Holds one int constant, view_tree_view_model_store_owner, for other code to reference.
 */
package app.ids;

public final class ViewTreeIds {
    public static final int view_tree_view_model_store_owner = 2131296889;
}
