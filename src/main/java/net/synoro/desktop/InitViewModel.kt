/*
 * Suspends until the view model's init call finishes, adding nothing.
 */
package net.synoro.desktop

import net.synoro.shared.viewmodel.MainViewModel

internal suspend fun initViewModel(viewModel: MainViewModel) {
    viewModel.init()
}
