/*
 * Builds the main Compose screen of an Android app that starts and stops a background service and
 * manages imported PFX certificates. MainScreen reads observable state from ServerService and
 * PfxCredentials, gets a MainViewModel and wires events in both directions: user actions reach the
 * model through onEvent, and the model's uiEvent flow drives snackbars, service start and stop,
 * and the file picker. A picked file URI opens a password dialog. The stream opened for that file
 * goes to the model on OK or is closed on cancel. Permission checks run once on entry and again
 * whenever the update flag changes, and starting the service also keeps the screen awake.
 */
package ru.sylatia.kscrypto.ui.presentation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.io.InputStream
import kotlinx.coroutines.flow.collectLatest
import ru.sylatia.kscrypto.R
import ru.sylatia.kscrypto.ServerService
import ru.sylatia.kscrypto.models.PfxCertModel
import ru.sylatia.kscrypto.ui.theme.KsCryptoTheme
import ru.sylatia.kscrypto.ui.theme.MyColor
import ru.sylatia.kscrypto.utils.PfxCredentials
import ru.sylatia.kscrypto.utils.SslCredentials

/**
 * Root composable. On a deep link it starts the service once. It registers the permission and
 * file-picker launchers, binds the optional ServiceConnection for as long as the screen is
 * composed, and collects UI events from the view model. It then lays out a Scaffold with a status
 * top bar and the content built by MainScreenPaddingContent.
 */
@Composable
fun MainScreen(navController: NavController?, arguments: Bundle?, hasDeepLink: MutableState<Boolean>, isUpdateAPK: MutableState<Boolean>, serverServiceConnection: ServiceConnection?) {

    // These flags decide whether the certificate info, delete and password dialogs are composed.
    // Each dialog shows only while its flag is true, and it is closed by setting the flag back to
    // false.
    val openPfxCertInfoDialog = remember { mutableStateOf(false)}
    val openPfxDeleteDialog = remember { mutableStateOf(false)}
    val openPfxPasswordDialog = remember { mutableStateOf(false)}

    // Mirrors ServerService.isRunningLD as Compose state. It reads false until the LiveData
    // delivers its first value, so the first frame always shows the stopped state.
    var isRunningS = ServerService.isRunningLD.observeAsState(initial = false)
    // Tracks whether a PFX file is present. It controls the certificate list, the delete button
    // and whether the model is asked to read the stored password.
    val isPfxExistsS = PfxCredentials.isPfxExistsLD.observeAsState(initial = false)

    val scaffoldState = rememberScaffoldState()

    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model survives recompositions and configuration changes.
    val model: MainViewModel = viewModel()

    val context = LocalContext.current

    val view = LocalView.current

    // The Lazy holder is not remembered, so each recomposition makes a new one. The Intent inside
    // it is built only when .value is first read, by onServer or bindService.
    val serverServiceIntent = lazy { // использую lazy чтобы создавать Intent только если он нужен
        Intent(context, ServerService::class.java) // создаем интент сервиса
            .putExtra("id", 5)
    }

    // Passed to FirstServerManageLayout as the enabled flag of the start/stop button.
    val enabledButtonState = remember { mutableStateOf(true) }

    // The model's snapshot list of certificate entries. This composable clears it directly when no
    // PFX file exists.
    val pfxCertModels =  model.pfxCertModels
    // Holds the certificate chosen in the list. It is handed to the content lambda for the info
    // and delete dialogs.
    var selectedItemPfxCertModel = remember { mutableStateOf<PfxCertModel?>(null) }

    //Открытие сервера если есть deepLink
    if (hasDeepLink.value) {
        arguments?.get("https")
        arguments?.get("port")
        arguments?.get("withLog")
        arguments?.get("proxy")

        // Logs the https argument of the deep link as text. A missing bundle or key prints the
        // string null.
        Log.d("https", arguments?.get("https").toString())
        // The service is started only when it is not already running, so a deep link never sends a
        // second start.
        if (!isRunningS.value) {
            onServer(context, view, serverServiceIntent, true)
        }
        // Resetting the flag makes the deep link act once. Without the reset, every later
        // recomposition would run this block again.
        hasDeepLink.value = false
    }

    // Лаунчер запрса разрешения
    UsesPermissionLauncher(context, model, isUpdateAPK)

    // Registers the document-picker launcher and the password dialog flow that follows a picked
    // file.
    PickPfxFileLauncher(context, model, openPfxPasswordDialog)

    if (isPfxExistsS.value) {
        // SideEffect runs after every successful composition, so the model gets
        // OnPfxPasswordValueRead on each recomposition while a PFX exists, not just once.
        SideEffect {
            model.onEvent(MainViewModel.MainEvent.OnPfxPasswordValueRead)
        }
    } else {
        // With no PFX file present, the list is emptied during composition, so no stale entries
        // show after a delete.
        pfxCertModels.clear()
    }


    // Binding happens only when the caller supplies a connection.
    if (serverServiceConnection != null) {
        // DisposableEffect(Unit) binds once when the screen enters composition and unbinds when it
        // leaves. Flags of 0 bind without auto-creating the service, so the connection attaches
        // only while the service is started.
        DisposableEffect(Unit) {
            context.bindService(serverServiceIntent.value, serverServiceConnection, 0)
            onDispose {
                context.unbindService(serverServiceConnection)
                // Shows the context's class name after unbinding.
                Toast.makeText(context, "${context.javaClass.canonicalName} был отсоединён", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on a constant, so one collector lives for the whole screen. collectLatest cancels the
    // handling of an earlier event when a new one arrives, which drops a snackbar still on screen.
    // ActivityResult events fall into the else branch here and are left to the collector in
    // PickPfxFileLauncher.
    LaunchedEffect(key1 = true) {
        model.uiEvent.collectLatest { event ->
            when(event) {
                is MainViewModel.UiEvent.Toast -> {
                    // showSnackbar suspends until the snackbar is dismissed or times out.
                    scaffoldState.snackbarHostState.showSnackbar(message = event.message, actionLabel = "")
                    Unit
                }
                is MainViewModel.UiEvent.Service -> {
                    // The event's start flag chooses between starting and stopping the service.
                    onServer(context, view, serverServiceIntent, event.start)
                }
                else -> {}
            }
        }
    }

    KsCryptoTheme(false) {
        // MainScreenPaddingContent is called with the screen's state and returns a function. That
        // function is then invoked with the inner padding the Scaffold supplies, so the content
        // avoids the top bar.
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = {
                TopBarLayout(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp),
                    isRunningS = isRunningS
                )
            },
            content = { padding ->
                MainScreenPaddingContent(
                    openPfxDeleteDialog,
                    selectedItemPfxCertModel,
                    isRunningS,
                    enabledButtonState,
                    pfxCertModels,
                    isPfxExistsS,
                    model,
                    openPfxCertInfoDialog
                )(padding)
            }
        )
    }
}

/**
 * Shared by the deep-link path and the Service UI event. True starts the service and keeps the
 * screen on; false stops it and releases the screen-on flag.
 */
private fun onServer(context: Context, view: View, serverServiceIntent: Lazy<Intent>, status: Boolean) {
    if (status) {
        context.startService(serverServiceIntent.value)
        keepScreenOn(view, true)
    } else {
        context.stopService(serverServiceIntent.value)
        keepScreenOn(view, false)
    }
}

/**
 * Header block with a stretched background image, the app title and a small round start/stop
 * button. The button's click is delegated to onServerClick, and its icon follows isRunningS.
 */
@Composable
fun FirstServerManageLayout(
    modifier: Modifier = Modifier,
    isRunningS: State<Boolean>,
    enabledButtonState: MutableState<Boolean>,
    onServerClick: () -> Unit
) {
    // matchParentSize lets the image take the Column's measured size, so the Column's padding, not
    // the image, sets the header height.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Фоновая картинка
        Image(
            painter = painterResource(id = R.drawable.background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds // подгоняем размеры фона
        )
        // Текст
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title comes from string resources, so it follows the device locale.
            val text = stringResource(id = R.string.app_title)

            Text(
                text = text,
                color = MyColor.white,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.h5
            )
            // Spacer
            Spacer(modifier = Modifier.height(16.dp))
            // Запуск/Остановка сервера
            OutlinedButton(
                modifier = Modifier.size(28.dp),
                enabled = enabledButtonState.value,
                onClick = {
                    onServerClick()
                },
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MyColor.white),
                contentPadding = PaddingValues(0.dp),
            ) {
                // The icon is chosen from the observed running state. When the service flips,
                // isRunningS changes and this content recomposes with the other icon.
                if (isRunningS.value) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_stop),
                        contentDescription = "Стоп"
                    )
                    // Both branches set the button flag to enabled whenever the icon is composed.
                    enabledButtonState.value = true
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_start),
                        contentDescription = "Старт"
                    )
                    enabledButtonState.value = true
                }
            }
        }
    }
}

/**
 * Card holding the certificate section header with upload and delete buttons. The list of loaded
 * certificates below the header shows only while a PFX file exists.
 */
@Composable
fun SecondFileUploadLayout(
    modifier: Modifier = Modifier,
    items: SnapshotStateList<PfxCertModel>,
    isPfxExistsS: State<Boolean>,
    onPfxUploadClick: () -> Unit,
    onPfxDeleteClick: () -> Unit,
    onCertInfoClick: (pfxCertModel: PfxCertModel) -> Unit
) {

    val coroutineScope = rememberCoroutineScope()
    // Only the top corners are rounded, so the card reads as a sheet attached to the bottom edge.
    val rcShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 0.dp, bottomEnd = 0.dp)

    Card(
        modifier = modifier,
        shape = rcShape,
        backgroundColor = MyColor.lightGray,
        elevation = 4.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PfxUploadFileSection(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end= 8.dp),
                isPfxExistsS = isPfxExistsS,
                onPfxUploadClick = onPfxUploadClick,
                onPfxDeleteClick = onPfxDeleteClick,
            )
            // Animates the list in and out as isPfxExistsS changes. With no PFX file the list is
            // not composed at all.
            AnimatedVisibility(visible = isPfxExistsS.value) {
                SecondFileUploadCertList(
                    items, onCertInfoClick
                )
            }
        }
    }
}

/**
 * Thin app bar that shows a running or stopped label, chosen from the observed service state.
 */
@Composable
fun TopBarLayout(
    modifier: Modifier = Modifier,
    isRunningS: State<Boolean>
) {
    TopAppBar(
        modifier = modifier,
        backgroundColor = MyColor.darkBlue.copy(alpha = 0.95f)
    ) {
        if (isRunningS.value) {
            Text(
                modifier = Modifier.padding(horizontal = 8.dp),
                text = "Запущен",
                color = Color.Gray,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.overline
            )
        } else {
            Text(
                modifier = Modifier.padding(horizontal = 8.dp),
                text = "Остановлен",
                color = Color.Gray,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.overline
            )
        }
    }
}

/**
 * Section header row: a title, then an upload button and a delete button pushed to the end.
 */
@Composable
fun PfxUploadFileSection(
    modifier: Modifier = Modifier,
    isPfxExistsS: State<Boolean>,
    onPfxUploadClick: () -> Unit,
    onPfxDeleteClick: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Загруженные сертификаты",
            color = MyColor.darkBlue,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.h6
        )
        // A weighted spacer takes all free width, so the icons sit at the right edge whatever the
        // title's length.
        Spacer(modifier = Modifier.weight(1f))
        IconButton(onClick = {
            onPfxUploadClick()
        }) {
            Icon(
                painter = painterResource(id = R.drawable.ic_file_upload_24),
                contentDescription = "Загрузить",
                tint = MyColor.darkBlue
            )
        }
        // The delete button appears only while a PFX exists, so there is never a delete action
        // with nothing to remove.
        AnimatedVisibility(visible = isPfxExistsS.value) {
            IconButton(onClick = {
                onPfxDeleteClick()
            }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_delete),
                    contentDescription = "Удалить",
                    tint = MyColor.darkBlue
                )
            }
        }
    }
}

/**
 * One certificate card showing serial number, subject and issuer, plus a round info button that
 * calls onCertInfoClick.
 */
@Composable
fun PfxCertItem(
    modifier: Modifier = Modifier,
    item: PfxCertModel,
    onCertInfoClick: () -> Unit
) {
    val rcShape = RoundedCornerShape(8.dp)

    Card(
        modifier = modifier,
        shape = rcShape,
        backgroundColor = Color.White,
        elevation = 4.dp
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // String templates render a null field as the text null, so an entry missing a
                // value still draws a line.
                Text(
                    text = "#${item.serialNumber}",
                    color = Color.Gray,
                    style = MaterialTheme.typography.subtitle2
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "${item.subject}",
                    color = MyColor.darkBlue
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "${item.issuer}",
                    color = Color.LightGray
                )
            }
            OutlinedButton(
                modifier = Modifier.size(20.dp),
                onClick = {
                    onCertInfoClick()
                },
                contentPadding = PaddingValues(0.dp),
                shape = CircleShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) {
                Icon(
                    modifier = Modifier.size(16.dp),
                    imageVector = Icons.Rounded.Info,
                    contentDescription = "Подробнее",
                    tint = MyColor.darkBlue
                )
            }

        }
    }
}

/**
 * Lazily lists the certificate entries with 8 dp spacing. Each item's info click passes that
 * item's model to onCertInfoClick.
 */
@Composable
fun SecondFileUploadCertList(
    items: SnapshotStateList<PfxCertModel>,
    onCertInfoClick: (pfxCertModel: PfxCertModel) -> Unit
) {
    LazyColumn(
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Uses the LazyListScope items overload for lists. Because the list is a snapshot list,
        // adding or removing entries recomposes the column.
        items(items) { item ->
            PfxCertItem(modifier = Modifier.fillMaxWidth(), item = item) { onCertInfoClick(item) }
        }
    }
}

/**
 * Body of the certificate info dialog: the description text above Close and Test buttons aligned
 * to the end.
 */
@Composable
fun pfxCertInfoDialogContent(description: String, onCancelClick: () -> Unit, onTestClick: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = description)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onCancelClick) {
                Text("Закрыть")
            }
            TextButton(onClick = onTestClick) {
                Text("Тест")
            }
        }
    }
}

/**
 * Shows the info dialog only while the flag is true. onCancelClick also serves as the dismiss
 * request, so back or an outside tap behaves like Close. The caller must clear the flag there.
 */
@Composable
fun PfxCertInfoDialog(
    openPfxCertInfoDialog: MutableState<Boolean>,
    description: String,
    onCancelClick: () -> Unit,
    onTestClick: () -> Unit
    ) {
    if (openPfxCertInfoDialog.value) {
        Dialog(onCancelClick) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colors.surface
            ) {
                pfxCertInfoDialogContent(description, onCancelClick, onTestClick)
            }
        }
    }
}

/**
 * Stateless password prompt. The caller owns both the typed text and the open flag, and gets edits
 * through onTextValueChange. Dismissing outside the buttons goes through onCancelClick.
 */
@Composable
fun PfxPasswordDialog(
    openPfxPasswordDialog: MutableState<Boolean>,
    text: String,
    onOkClick: () -> Unit,
    onCancelClick: () -> Unit,
    onTextValueChange: (String) -> Unit
) {
    if (openPfxPasswordDialog.value) {
        AlertDialog(
            onDismissRequest = {
                onCancelClick()
            },
            buttons = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = {
                            onCancelClick()
                        }
                    ) {
                        Text("Отмена")
                    }
                    TextButton(
                        onClick = {
                            onOkClick()
                        }
                    ) {
                        Text("ОК")
                    }
                }
            },
            title = {
                Text(text = "Введите пароль")
            },
            text = {
                Column() {
                    // PasswordVisualTransformation masks only what is drawn; the value passed on
                    // stays the plain typed text.
                    TextField(
                        value = text,
                        onValueChange = onTextValueChange,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            }
        )
    }
}

/**
 * Confirmation dialog before a certificate is removed. Dismissing it counts as cancel, and only
 * the OK button calls onOkClick.
 */
@Composable
fun PfxDeleteDialog(
    openPfxDeleteDialog: MutableState<Boolean>,
    onCancelClick: () -> Unit,
    onOkClick: () -> Unit
) {
    if (openPfxDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = {
                onCancelClick()
            },
            buttons = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = {
                            onCancelClick()
                        }
                    ) {
                        Text("Отмена")
                    }
                    TextButton(
                        onClick = {
                            onOkClick()
                        }
                    ) {
                        Text("ОК")
                    }
                }
            },
            text = {
                Text("Сертификат будет удалён!")
            },
        )
    }
}

/**
 * Connects picking a PFX file to entering its password. An ActivityResult UI event launches the
 * picker, a successful result stores the URI, and a stored URI composes the password dialog.
 */
@Composable
private fun PickPfxFileLauncher(context: Context, model: MainViewModel, openPfxPasswordDialog: MutableState<Boolean>) {
    // A non-null value means a file is waiting for its password. Both dialog buttons reset it to
    // null to close the flow.
    val resultPfxFileUri = remember { mutableStateOf<Uri?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Only RESULT_OK with a non-null data URI is kept. A cancelled pick leaves the state unchanged
    // and no dialog appears.
    val pickPfxFileResultCallback = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result?.data?.data?.let { uri ->
                resultPfxFileUri.value = uri
            }
        }
    }

    // A second collector on the same flow that reacts only to ActivityResult events and ignores
    // the rest.
    LaunchedEffect(key1 = true) {
        model.uiEvent.collectLatest { event ->
            when(event) {
                is MainViewModel.UiEvent.ActivityResult -> {
                    pickPfxFile(
                        pickPfxFileResultCallback = pickPfxFileResultCallback,
                        context = context
                    )
                }
                else -> {}
            }
        }
    }


    // This block is composed on each pass while a URI is pending. Clearing the URI in either
    // button handler removes the dialog.
    resultPfxFileUri.value?.let {
        // The !! throws if the content resolver returns null for the URI. The stream is opened once
        // per URI, handed to the view model together with the password on OK, and closed on cancel.
        val stream: InputStream = remember(it) { context.contentResolver.openInputStream(it)!! }
        // lateinit works here because the text is assigned inside run while the dialog's arguments
        // are evaluated. That happens before any click or edit lambda can read it.
        lateinit var text: MutableState<String>
        // Set during composition, so the dialog flag stays true for as long as a URI is pending.
        openPfxPasswordDialog.value = true

        PfxPasswordDialog(
            openPfxPasswordDialog = openPfxPasswordDialog,
            text = run { text = remember { mutableStateOf("") }; text.value },
            onOkClick = {
                model.onEvent(MainViewModel.MainEvent.OnPfxPasswordDialogOkClick(text.value, stream))
                resultPfxFileUri.value = null
                openPfxPasswordDialog.value = false
            },
            onCancelClick = {
                stream.close()
                resultPfxFileUri.value = null
                openPfxPasswordDialog.value = false
            }
        ) {
            // Writes each edit into the remembered state, which recomposes the dialog with the new
            // text.
            text.value=it
        }
    }
}

/**
 * Launches the Intent supplied by a new PfxCredentials instance. The result arrives in the
 * callback registered in PickPfxFileLauncher.
 */
private fun pickPfxFile(pickPfxFileResultCallback: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    pickPfxFileResultCallback.launch(PfxCredentials().intent)
}

/**
 * Registers three launchers, for storage write, overlay and unknown-source installs. It requests
 * what is missing once on entry and rechecks install permission whenever isUpdateAPK changes.
 */
@Composable
private fun UsesPermissionLauncher(context: Context, model: MainViewModel, isUpdateAPK: MutableState<Boolean>) {
    // A new SslCredentials is created on each recomposition. The grant callback uses whichever
    // instance it captured when it was registered.
    val sslCredentials = SslCredentials()
    // On a grant, the certificate file is saved at once, since the entry check skipped saving
    // while permission was missing.
    val requestWritePermission = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            sslCredentials.saveCertFile()
            println("Разрешение предоставлено")
        } else if (!isGranted) {
            Toast.makeText(context, "Разрешите, чтобы сохранить файлы, к примеру, сертификаты на вашем устройстве", Toast.LENGTH_LONG).show()
            println("Разрешение отклонено")
        }
    }

    // Handles the return from the unknown-sources settings screen. Any result code other than
    // RESULT_OK shows a hint toast.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode != Activity.RESULT_OK) {
            Toast.makeText(context, "Разрешите на вашем устройстве, чтобы приложение смог обновиться", Toast.LENGTH_LONG).show()
        }
    }

    // Handles the return from the overlay settings screen, with the same result check as the
    // install launcher.
    val requestShowWindowOnTopPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) {
            Toast.makeText(context, "Разрешите на вашем устройстве, чтобы приложение смог возвращаться", Toast.LENGTH_LONG).show()
        }
    }

    // Runs once per entry. Without write permission it asks for it. With permission it saves the
    // key store file only if the file is absent, then checks for a PFX file.
    LaunchedEffect(key1 = true) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            println("Разрешение получено")
            if (!sslCredentials.keyStoreFile.exists()) {
                sslCredentials.saveCertFile()
            }
            PfxCredentials().isPfxFileExists()
        }
        // Checked whether or not storage permission was granted. The overlay screen is opened for
        // this package through a package: URI.
        if (!Settings.canDrawOverlays(context)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            requestShowWindowOnTopPermissionLauncher.launch(intent)
        }
    }

    // Keyed on isUpdateAPK.value, so it runs on entry and again each time the flag changes value.
    LaunchedEffect(key1 = isUpdateAPK.value) {
        // Проверка разрешения на установку неизвестного приложения
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                    Uri.parse(String.format("package:%s", context.packageName))
                )
                requestPermissionLauncher.launch(intent)
            } else {
                println("Разрешена установка неизвестных приложений")
                model.onEvent(MainViewModel.MainEvent.OnUpdateApkSearch)
            }
        } else {
            println("Разрешена установка неизвестных приложений, legacy")
            model.onEvent(MainViewModel.MainEvent.OnUpdateApkSearch)
        }
    }
}


/**
 * Sets the View flag, which keeps the display on only while this view is attached and visible.
 * Passing false lets the system timeout apply again.
 */
fun keepScreenOn(view: View, keepScreenOn: Boolean) {
    view.keepScreenOn = keepScreenOn
}
