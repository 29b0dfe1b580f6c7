package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose rows are dated, so lists shown INLINE_BY_DATE can be merged newest first.
 */
public interface DateAdapterInterface {
    Date getDateForItem(int position);
}
