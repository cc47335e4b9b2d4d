package ru.sylatia.kscrypto.ui.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.sylatia.kscrypto.MainApplication
import ru.sylatia.kscrypto.models.PfxCertModel
import ru.sylatia.kscrypto.ui.theme.MyColor
import ru.sylatia.kscrypto.utils.PfxCredentials

/**
 * Holds the screen's state holders so the content can be built from them.
 */
internal class MainScreenPaddingContent(
    private val openPfxDeleteDialog: MutableState<Boolean>,
    private val selectedItemPfxCertModel: MutableState<PfxCertModel?>,
    private val isRunningS: State<Boolean>,
    private val enabledButtonState: MutableState<Boolean>,
    private val pfxCertModels: SnapshotStateList<PfxCertModel>,
    private val isPfxExistsS: State<Boolean>,
    private val viewModel: MainViewModel,
    private val openPfxCertInfoDialog: MutableState<Boolean>,) {

    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Background comes before padding, so the colour also fills the inset area given by
        // paddingValues.
        Column(
            modifier = Modifier
                .background(MyColor.halfDarkBlue)
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Server management
            FirstServerManageLayout(
                modifier = Modifier
                    .fillMaxWidth(),
                isRunningS,
                enabledButtonState,
                firstServerManageAction(
                    enabledButtonState, viewModel, isRunningS
                )
            )

            // File upload and list of certificates
            SecondFileUploadLayout(
                modifier = Modifier
                    .fillMaxSize(),
                pfxCertModels,
                isPfxExistsS,
                openFileUploadAction(
                    viewModel
                ),
                remember(openPfxDeleteDialog) { showPfxDeleteDialog(openPfxDeleteDialog) },
                pfxCertSelected(selectedItemPfxCertModel, openPfxCertInfoDialog)
            )
        }

        // The callbacks are remembered per state object, so recompositions reuse them until
        // openPfxDeleteDialog itself changes.
        PfxDeleteDialog(
            openPfxDeleteDialog,
            remember(openPfxDeleteDialog) { closePfxDeleteDialog(openPfxDeleteDialog) },
            remember(openPfxDeleteDialog) { pfxDeleteDialogConfirm(openPfxDeleteDialog) }
        )

        // The dialog is composed only while a certificate is selected. The value is read at each
        // composition, so choosing or clearing a selection recomposes this block.
        selectedItemPfxCertModel.value?.also {  pfxCertModel ->
            PfxCertInfoDialog(
                openPfxCertInfoDialog,
                pfxCertModel.description,
                remember(openPfxCertInfoDialog) { pfxCertInfoDismiss(openPfxCertInfoDialog) },
                pfxCertInfoAction(viewModel, pfxCertModel)
            )
        }

    }
}

/**
 * The round button: asks to start the server when it is stopped, and to stop it when it runs. The
 * button stays disabled until the icon shows the new state.
 */
private fun firstServerManageAction(
    enabledButtonState: MutableState<Boolean>,
    viewModel: MainViewModel,
    isRunningS: State<Boolean>
): () -> Unit = {
    enabledButtonState.value = false
    viewModel.onEvent(MainViewModel.MainEvent.OnServerClick(!isRunningS.value))
}

private fun openFileUploadAction(viewModel: MainViewModel): () -> Unit = {
    viewModel.onEvent(MainViewModel.MainEvent.OnPfxUploadClick)
}

/**
 * The delete icon's click: it opens the confirm dialog.
 */
private fun showPfxDeleteDialog(openPfxDeleteDialog: MutableState<Boolean>): () -> Unit = {
    openPfxDeleteDialog.value = true
}

private fun closePfxDeleteDialog(openPfxDeleteDialog: MutableState<Boolean>): () -> Unit = {
    openPfxDeleteDialog.value = false
}

/**
 * The confirm dialog's OK: deletes the PFX file, which empties the list, and drops the store that
 * the server's routes sign with.
 */
private fun pfxDeleteDialogConfirm(openPfxDeleteDialog: MutableState<Boolean>): () -> Unit = {
    PfxCredentials().pfxFileDelete()
    MainApplication.pfxStore = null
    openPfxDeleteDialog.value = false
}

private fun pfxCertSelected(
    selectedItemPfxCertModel: MutableState<PfxCertModel?>,
    openPfxCertInfoDialog: MutableState<Boolean>
): (PfxCertModel) -> Unit = { pfxCertModel ->
    selectedItemPfxCertModel.value = pfxCertModel
    openPfxCertInfoDialog.value = true
}

private fun pfxCertInfoDismiss(openPfxCertInfoDialog: MutableState<Boolean>): () -> Unit = {
    openPfxCertInfoDialog.value = false
}

private fun pfxCertInfoAction(viewModel: MainViewModel, pfxCertModel: PfxCertModel): () -> Unit = {
    viewModel.onEvent(MainViewModel.MainEvent.OnTestClick(pfxCertModel))
}
