/*
 * Stand-in for androidx.databinding.DataBindingComponent (data-binding runtime, not served): the set of
 * binding adapters handed to the bindings. No app of this build declares adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
