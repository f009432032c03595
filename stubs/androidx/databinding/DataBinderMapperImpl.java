/*
 * Stand-in for the androidx.databinding.DataBinderMapperImpl that the data-binding compiler makes in the app
 * module (not made here): the merged mapper over the app's own mapper and, through it, its modules' mappers.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.selrilia.global.cn.bank.DataBinderMapperImpl());
    }
}
