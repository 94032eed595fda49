/*
 * Sends an HTTP request built from script arguments and returns the response body text as a script
 * value. The response's status code, status description and body text go to a script-supplied
 * validation operation, whose result decides whether the call fails. A new CIO client is created
 * for each call and closed in the finally block, so no client or connection is shared between
 * calls.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asStringMap
import com.sellefen.mpt.exe.value.getAsBoolean
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

suspend fun ExecutionContext.mptHttpRequest(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val url = arguments.asString("url")
    val method = HttpMethod.parse(arguments.asString("method"))
    val headers = arguments.asStringMap("headers")
    // When the arguments have no body entry, body stays null and the request is sent without a
    // body.
    val body = arguments["body"]?.asStringOrNull
    val validateResponse = arguments.asOperation("validateResponse")

    val httpClient = HttpClient(CIO)
    try {
        val requestBuilder = HttpRequestBuilder().apply {
            url(url)
            this.method = method
            headers {
                headers.forEach { (key, value) -> append(key, value) }
            }
            if (body != null) {
                setBody(body)
            }
        }
        val httpStatement = HttpStatement(requestBuilder, httpClient)
        val response = httpStatement.execute()

        // The body is read once here because both the validator and the return value need it.
        val bodyAsText = response.bodyAsText()

        // The validation operation receives status code, status description and body text
        val validationResult = validateResponse.runWithValues(
            this as EvaluationContext,
            source,
            listOf(
                response.status.value.getValue(),
                response.status.description.getValue(),
                bodyAsText.getValue(),
            )
        )
        // A missing success entry, or one that yields no boolean, counts as success; for example,
        // a result holding only a message still returns the body.
        val success = validationResult.valueAt("success").run {
            this?.getAsBoolean() ?: true
        }
        // A message entry in the result replaces the default text.
        if (!success) {
            (this as EvaluationContext).executionFail(
                validationResult.valueAt("message")?.asStringOrNull
                    ?: "Request to '$url' failed with status ${response.status}"
            )
        }

        return bodyAsText.getValue()
    } finally {
        httpClient.close()
    }
}
