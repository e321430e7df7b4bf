<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="s" uri="/struts-tags"%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><s:property value="title" /></title>
<style>
label { display: block; margin: 4px 0; }
label span { display: inline-block; width: 120px; }
</style>
</head>
<body>
	<h2><s:property value="title" /></h2>
	<form id="form">
		<input type="hidden" name="recid" value="<s:property value="recid" />">
		<s:iterator value="list">
			<label><span><s:property value="label" /></span>
			<s:if test="multiline">
				<textarea name="<s:property value="filedName" />" placeholder="<s:property value="prompt" />" <s:if test="required">required</s:if> <s:if test="!editAble">readonly</s:if>><s:property value="filedValue" /></textarea>
			</s:if>
			<s:else>
				<input name="<s:property value="filedName" />" value="<s:property value="filedValue" />" placeholder="<s:property value="prompt" />" <s:if test="required">required</s:if> <s:if test="!editAble">readonly</s:if>>
			</s:else>
			</label>
		</s:iterator>
		<div id="buttons">
			<s:iterator value="buttons">
				<button type="button" data-id="<s:property value="id" />" data-url="<s:property value="url" />"><s:property value="title" /></button>
			</s:iterator>
		</div>
	</form>
	<div id="message"></div>
	<script>
	// A button posts the form as a requestTypeForm request with its id, to its url or to this page.
	document.querySelectorAll('#buttons button').forEach(function(b) {
		b.onclick = function() {
			var form = document.getElementById('form');
			if (!form.reportValidity()) return;
			var params = new URLSearchParams(new FormData(form));
			params.set('web_request_type', 'requestTypeForm');
			params.set('buttonId', b.dataset.id);
			fetch(b.dataset.url || location.pathname, { method: 'POST', body: params })
				.then(function(r) { return r.text(); })
				.then(function(t) { document.getElementById('message').textContent = t; });
		};
	});
	</script>
</body>
</html>
