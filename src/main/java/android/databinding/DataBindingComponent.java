package android.databinding;

/**
 * The app's binding component. The app declares no instance binding adapters, so it has no
 * members; the data-binding runtime and the generated bindings pass it around.
 */
public interface DataBindingComponent {
}
