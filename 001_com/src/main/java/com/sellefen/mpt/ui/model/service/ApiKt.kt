/*
 * Builds suspend handlers that an MPT script can call to act on the UI app: each factory takes a
 * MuiApp and returns a lambda that receives the execution context, a tree node, an operation
 * declaration and a map of named arguments, and yields a Value. Two handlers find an editor tab by
 * the UUID in the "editor" argument. The other two verify or issue license tokens with keys
 * decoded from string arguments. Results go back through context.parser via toMpt. Failures become
 * NullValue, BooleanValue.False or context.executionFail.
 */
package com.sellefen.mpt.ui.model.service

import com.benasher44.uuid.uuidFrom
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.license.DefaultMachineFingerprint
import com.sellefen.mpt.ui.license.LicenseIssuer
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.license.LicenseVerifier
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.TabPlace
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.parser.ast.TreeNode
import com.sellefen.ui.license.decodePrivateKey
import com.sellefen.ui.license.decodePublicKey

import mui.License
import mui.toEditor
import mui.toLicense
import mui.toLicenseClaims

fun muiSaveAsEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = lambda@{ context, _, _, arguments ->
    val editor = arguments["editor"]?.toEditor() ?: throw IllegalArgumentException("No argument editor")
    val path = arguments.asPath("path")
    // If this tab is not a ModelTab holding a TextEditorModel, nothing is saved and the handler
    // yields NullValue.
    val tab = app.tab(uuidFrom(editor.uuid))
    ((tab as? ModelTab)?.model as? TextEditorModel)
        ?.let { oldModel ->
            val newModel = oldModel.saveAs(path)
            // Move the saved model into a new tab that replaces the old one, keeping its scroll position
            app.tabFor(newModel, (tab as ModelTab).item)?.also {
                it.copyScrollFrom(tab)
                // When tabFor returns null the old tab stays open, yet the saved model is still
                // returned below.
                app.replaceTab(tab, it, TabPlace.Center)
            }
            // The model inside the saved editor is what toMpt converts into the script's result.
            newModel.model
        }
        ?.toMpt(context.parser)
        ?: NullValue
}

fun muiCanSaveEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = lambda@{ context, _, _, arguments ->
    val editor = arguments["editor"]?.toEditor() ?: throw IllegalArgumentException("No argument editor")
    // Reports unsaved changes through the current value of contentChanged; an unknown UUID or a
    // non-text tab gives false.
    app.tab(uuidFrom(editor.uuid))
        ?.let { (it as? ModelTab)?.model as? TextEditorModel }
        ?.let { it.contentChanged.value }
        ?: BooleanValue.False
}

fun muiCheckLicense(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = lambda@{ context, _, _, arguments ->
    val publicKey = arguments.asString("publicKey")
    val license = arguments["license"]?.toLicense() ?: throw IllegalArgumentException("No argument license")
    val issuer = arguments.asString("issuer")
    val expectedApp = arguments.asString("appName")
    val expectedVersion = arguments.asString("appVersion")
    val key = decodePublicKey(publicKey)
    val verifier = LicenseVerifier(key, issuer)
    // The token is checked against the expected app name, version and this machine's fingerprint.
    // Only Valid returns claims; BadSignature and Expired get their own messages, and any other
    // result fails with the generic one.
    when (val result = verifier.verify(license.token, expectedApp, expectedVersion, DefaultMachineFingerprint.get())) {
        is LicenseVerificationResult.Valid -> result.claims.toMpt(context.parser)
        is LicenseVerificationResult.Invalid.BadSignature -> context.executionFail("License is invalid (bad signature)")
        is LicenseVerificationResult.Invalid.Expired -> context.executionFail("License is invalid (expired at ${result.expiredAt})")
        else -> context.executionFail("License is invalid")
    }
}

fun muiIssueLicense(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = lambda@{ context, _, _, arguments ->
    val privateKey = arguments.asString("privateKey")
    val claims = arguments.asValue("claims").toLicenseClaims()
    val key = decodePrivateKey(privateKey)
    val issuer = LicenseIssuer(key)
    val token = issuer.issue(claims)
    // The License carries the identifier and product from the claims alongside the newly signed
    // token.
    License(claims.identifier, claims.product, token)
        .toMpt(context.parser)
}
