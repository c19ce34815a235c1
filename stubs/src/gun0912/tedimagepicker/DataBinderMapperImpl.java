/*
 * Replacement for TedImagePicker's data binding mapper (TedImagePicker is not served; its
 * replacement has no layouts), so it maps nothing.
 */
package gun0912.tedimagepicker;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
