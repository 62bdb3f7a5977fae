package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

/**
 * The mapper of the data-binding adapters library, a dependency of the app's mapper. The library
 * has no layouts, so it maps nothing.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
