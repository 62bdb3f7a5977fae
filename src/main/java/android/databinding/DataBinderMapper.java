package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mapper the data-binding runtime 1.3.1 creates with {@code new DataBinderMapper()}. That plain
 * instance hands every look-up on to the app's {@link com.torsalia.urbani.DataBinderMapperImpl} and
 * the mappers it depends on, in that order. The per-module mappers extend this class and override
 * the look-ups; one that does not override a look-up finds nothing there.
 */
public class DataBinderMapper {
    /**
     * Read by ViewDataBinding: the app's minSdkVersion.
     */
    public static final int TARGET_MIN_SDK = 19;

    private List<DataBinderMapper> mappers;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : mappers()) {
            int result = mapper.getLayoutId(tag);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : mappers()) {
            String result = mapper.convertBrIdToString(id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }

    /**
     * The app's mapper and its dependencies for the plain instance; none for a subclass.
     */
    private List<DataBinderMapper> mappers() {
        if (mappers == null) {
            mappers = new ArrayList<>();
            if (getClass() == DataBinderMapper.class) {
                addMapper(new com.torsalia.urbani.DataBinderMapperImpl());
            }
        }
        return mappers;
    }

    private void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper added : mappers) {
            if (added.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }
}
