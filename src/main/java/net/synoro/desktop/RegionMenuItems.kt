/*
 * Adds one menu item per region, labelled with flag then name; clicking it selects that region,
 * then calls connectOrDisconnect.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.window.MenuScope
import net.synoro.shared.data.model.Region
import net.synoro.shared.viewmodel.MainViewModel

@Composable
internal fun MenuScope.RegionMenuItems(regions: State<List<Region>>, viewModel: MainViewModel) {
    // Items follow list order, and reading value here recomposes them when regions change.
    regions.value.forEach { region ->
        val label = region.flag + " " + region.name
        Item(
            text = label,
            onClick = {
                viewModel.selectRegion(region)
                viewModel.connectOrDisconnect()
            }
        )
    }
}
