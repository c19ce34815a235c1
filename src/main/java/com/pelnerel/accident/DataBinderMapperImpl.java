/*
 * Maps layout resource IDs to their data-binding classes. A bound view carries a tag naming the
 * layout variant it was inflated from, and getDataBinder picks the binding class for that variant.
 * getLayoutId maps a tag back to its layout ID. Layouts from the base adapters library and the
 * gun0912.tedimagepicker package are left to the mappers returned by collectDependencies.
 */
package com.pelnerel.accident;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.databinding.FormLayoutBindingImpl;
import app.databinding.AssessmentFormInnerBinding;
import app.databinding.ImageItemBinding;
import app.databinding.MessageLayoutBindingImpl;
import app.databinding.MessageLayoutBindingLargeImpl;
import app.databinding.MessageLayoutBindingXlargeImpl;
import app.databinding.AssessmentFormBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYMAIL = 1;

  private static final int LAYOUT_ACTIVITYSAFTEYSUGGESTION = 2;

  private static final int LAYOUT_ITEMPICTURE = 3;

  /**
   * Maps a layout resource ID to a local constant. SparseIntArray.get returns 0 for unknown keys,
   * so the constants start at 1 and 0 means "not one of these three layouts".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_mail, LAYOUT_ACTIVITYMAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saftey_suggestion, LAYOUT_ACTIVITYSAFTEYSUGGESTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_picture, LAYOUT_ITEMPICTURE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // These mappers are consulted for layouts this one does not know.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new gun0912.tedimagepicker.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown layouts return null without reading the tag.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The tag names the resource folder variant. A view inflated from the large-screen
      // activity_mail has the tag "layout-large/activity_mail_0" and gets
      // MessageLayoutBindingLargeImpl. A known layout with any other tag throws.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIL: {
          if("layout/activity_mail_0".equals(tag)) {
            return new MessageLayoutBindingImpl(component, view);
          }
          if("layout-xlarge/activity_mail_0".equals(tag)) {
            return new MessageLayoutBindingXlargeImpl(component, view);
          }
          if("layout-large/activity_mail_0".equals(tag)) {
            return new MessageLayoutBindingLargeImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_mail is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSAFTEYSUGGESTION: {
          if("layout/activity_saftey_suggestion_0".equals(tag)) {
            return new FormLayoutBindingImpl(component, view);
          }
          if("layout-xlarge-land/activity_saftey_suggestion_0".equals(tag)) {
            return new AssessmentFormInnerBinding(component, view);
          }
          if("layout-large/activity_saftey_suggestion_0".equals(tag)) {
            return new AssessmentFormBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_saftey_suggestion is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPICTURE: {
          if("layout/item_picture_0".equals(tag)) {
            return new ImageItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_picture is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The inverse of the tag checks above: returns the layout ID for any of the seven known tags,
    // and 0 for a null or unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutTagMap.layoutTags.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // For a known layout, this throws if the first view has no tag. Every other path returns null,
    // for known and unknown layouts alike.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns the binding variable name for a BR id, or null for ids outside 0..13.
    String tmpVal = BrIdNameMap.brIdNames.get(localId);
    return tmpVal;
  }

  private static class BrIdNameMap {
    /**
     * Index 0, "_all", is the data-binding id that stands for all properties at once.
     */
    static final SparseArray<String> brIdNames = new SparseArray<String>(14);

    static {
      brIdNames.put(0, "_all");
      brIdNames.put(1, "album");
      brIdNames.put(2, "buttonGravity");
      brIdNames.put(3, "buttonText");
      brIdNames.put(4, "isSelected");
      brIdNames.put(5, "items");
      brIdNames.put(6, "media");
      brIdNames.put(7, "selectType");
      brIdNames.put(8, "selectedAlbum");
      brIdNames.put(9, "selectedNumber");
      brIdNames.put(10, "showButton");
      brIdNames.put(11, "showZoom");
      brIdNames.put(12, "text");
      brIdNames.put(13, "uri");
    }
  }

  private static class LayoutTagMap {
    /**
     * One layout can have several tags, one per resource folder it exists in, and all of them map
     * to the same layout ID.
     */
    static final HashMap<String, Integer> layoutTags = new HashMap<String, Integer>(7);

    static {
      layoutTags.put("layout/activity_mail_0", R.layout.activity_mail);
      layoutTags.put("layout-xlarge/activity_mail_0", R.layout.activity_mail);
      layoutTags.put("layout-large/activity_mail_0", R.layout.activity_mail);
      layoutTags.put("layout/activity_saftey_suggestion_0", R.layout.activity_saftey_suggestion);
      layoutTags.put("layout-xlarge-land/activity_saftey_suggestion_0", R.layout.activity_saftey_suggestion);
      layoutTags.put("layout-large/activity_saftey_suggestion_0", R.layout.activity_saftey_suggestion);
      layoutTags.put("layout/item_picture_0", R.layout.item_picture);
    }
  }
}
