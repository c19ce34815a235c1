/*
 * Replacement for the data binding library's own mapper (generated in a real build; the runtime
 * is not served). The library's adapters have no layouts, so it maps nothing.
 */
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
