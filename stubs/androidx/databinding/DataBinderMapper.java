/*
 * Stand-in for androidx.databinding.DataBinderMapper (data-binding runtime, not served): what each
 * module's generated mapper answers: the binding of a layout's views, the layout id of a layout tag, the
 * name of a BR id, and the mappers of the modules it depends on. Only the members the generated mappers
 * (the app's and TedImagePicker's) override and call.
 */
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
