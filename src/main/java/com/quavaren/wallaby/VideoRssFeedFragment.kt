package com.quavaren.wallaby

import android.content.Intent
import android.os.Bundle

/**
 * A video feed's list: a tapped item opens VideoActivity in list mode over the items shown, as
 * AudioRssFeedFragment opens its player. In single view mode the feature itself opens.
 */
class VideoRssFeedFragment : RssFeedFragment() {
    override fun onFeedItemClick(position: Int) {
        if (_isSingleViewMode) {
            super.onFeedItemClick(position)
        } else {
            val extras = Bundle(3)
            extras.putParcelable("com.quavaren.wallaby.Feature", _feature)
            extras.putParcelableArrayList("com.quavaren.wallaby.Items", _items)
            extras.putInt("com.quavaren.wallaby.SelectedIndex", position)
            startActivity(Intent(requireContext(), VideoActivity::class.java).putExtra("com.quavaren.wallaby.Items", extras))
        }
    }
}
