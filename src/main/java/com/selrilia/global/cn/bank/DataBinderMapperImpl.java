/*
 * Resolves data-binding requests for this module and names the library mappers it depends on. The
 * layout lookup starts empty, so both getDataBinder overloads fall through to null. Tags are
 * resolved through NameCodeRegistry.codesByName and BR ids through MessageTable.messages.
 */
package com.selrilia.global.cn.bank;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evvavel.auth.MessageTable;
import com.evvavel.auth.NameCodeRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * CAUTION: Generated code !
 */

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Built with capacity 0 and never filled in this class, so get returns its default 0 for every
     * layout id and the tag checks below are skipped.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);


    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        
        if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if(view.getTag() == null) {
                throw new RuntimeException(gun0912.tedimagepicker.BR.IIiIiIiIii(""));
            }
        }
        return null;
    }


    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array returns null before views[0] is read.
        if(views == null || views.length == 0) {
            return null;
        }
        
        if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if(views[0].getTag() == null) {
                throw new RuntimeException(syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii(""));
            }
        }
        return null;
    }
    


    @Override
    public int getLayoutId(String tag) {
        // Both a null tag and a tag missing from the registry map to 0.
        if (tag == null) {
            return 0;
        }
        final Integer tmpVal = NameCodeRegistry.codesByName.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }
    

    @Override
    public String convertBrIdToString(int id) {
        return MessageTable.messages.get(id);
    }


    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Sized for the two mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new gun0912.tedimagepicker.DataBinderMapperImpl());
        return result;
    }
}
