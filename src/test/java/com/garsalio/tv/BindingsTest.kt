/*
 * Inflates each generated view binding with the app's fullscreen theme and checks, for one view
 * per layout, that the binding's field is the very view findViewById returns from the root. A
 * layout that fails to inflate under that theme, or whose id no longer matches its binding, fails
 * this test.
 */
package com.garsalio.tv

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.garsalio.tv.databinding.ActivityMainBinding
import com.garsalio.tv.databinding.ItemChannelGuideBinding
import com.garsalio.tv.databinding.OverlayChannelInfoBinding
import com.garsalio.tv.databinding.OverlayEpgGuideBinding
import com.garsalio.tv.databinding.OverlayNumberInputBinding
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun everyBindingInflatesAndBindsItsLayout() {
        // The theme wrapper lets theme attributes that the layouts reference resolve during
        // inflation.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_GarsalioTV_Fullscreen))
        ActivityMainBinding.inflate(inflater).run { assertSame(playerView, root.findViewById(R.id.player_view)) }
        ItemChannelGuideBinding.inflate(inflater).run { assertSame(nextPlaying, root.findViewById(R.id.next_playing)) }
        OverlayChannelInfoBinding.inflate(inflater).run { assertSame(nowProgress, root.findViewById(R.id.now_progress)) }
        OverlayEpgGuideBinding.inflate(inflater).run { assertSame(channelList, root.findViewById(R.id.channel_list)) }
        OverlayNumberInputBinding.inflate(inflater).run { assertSame(numberText, root.findViewById(R.id.number_text)) }
    }
}
