<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="s" uri="/struts-tags"%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><s:property value="title" /></title>
<style>
table { border-collapse: collapse; margin: 8px 0; }
th, td { border: 1px solid #999; padding: 2px 6px; }
th.sortable { cursor: pointer; text-decoration: underline; }
</style>
</head>
<body>
	<h2><s:property value="title" /></h2>
	<div id="buttons">
		<s:iterator value="buttons">
			<button type="button" data-id="<s:property value="id" />" data-url="<s:property value="url" />"><s:property value="title" /></button>
		</s:iterator>
	</div>
	<div id="searchs">
		<s:iterator value="searchs">
			<label><s:property value="label" /> <input name="<s:property value="name" />" placeholder="<s:property value="prompt" />"></label>
		</s:iterator>
		<button type="button" id="paging_search">搜索</button>
	</div>
	<table>
		<thead><tr id="head"></tr></thead>
		<tbody id="rows"></tbody>
	</table>
	<div>
		<button type="button" id="prev">上一页</button>
		<span id="info"></span>
		<button type="button" id="next">下一页</button>
	</div>
	<div id="message"></div>
	<script>
	// Formatters named by the columns: formatDateTime (SimpleORMBean.createDate) and formatHandle (row operations).
	function formatDateTime(value) {
		return value ? new Date(value).toLocaleString() : '';
	}
	function formatHandle(value, row) {
		var html = '';
		(value || []).forEach(function(b) {
			html += '<a href="' + (b.url || '#') + '?recid=' + encodeURIComponent(row.recid) + '">' + b.title + '</a> ';
		});
		return html;
	}
	var columns = <s:property value="listColumn" escapeHtml="false" />[0];
	var url = '${pageContext.request.contextPath}<s:property value="listDataUrl" escapeHtml="false" escapeJavaScript="true" />';
	var state = { page: 1, rows: 10, sort: '', order: '', queryKey: '' };

	function load() {
		var params = new URLSearchParams({ web_request_type: 'requestTypeServer', buttonId: 'paging_search',
			page: state.page, rows: state.rows });
		if (state.sort) { params.set('sort', state.sort); params.set('order', state.order); }
		if (state.queryKey) params.set('queryKey', state.queryKey);
		fetch(url, { method: 'POST', body: params }).then(function(r) { return r.json(); }).then(function(data) {
			var tbody = document.getElementById('rows');
			tbody.innerHTML = '';
			(data.rows || []).forEach(function(row) {
				var tr = tbody.insertRow();
				columns.forEach(function(c) {
					var td = tr.insertCell();
					if (c.formatter) td.innerHTML = c.formatter(row[c.field], row);
					else td.textContent = row[c.field] == null ? '' : row[c.field];
				});
			});
			var pages = Math.max(1, Math.ceil((data.total || 0) / state.rows));
			document.getElementById('info').textContent = state.page + ' / ' + pages + ' (' + (data.total || 0) + ')';
			document.getElementById('prev').disabled = state.page <= 1;
			document.getElementById('next').disabled = state.page >= pages;
		});
	}

	var head = document.getElementById('head');
	columns.forEach(function(c) {
		var th = document.createElement('th');
		th.textContent = c.title;
		th.style.width = c.width + 'px';
		if (c.sortable) {
			th.className = 'sortable';
			th.onclick = function() {
				state.order = state.sort == c.field && state.order == 'asc' ? 'desc' : 'asc';
				state.sort = c.field;
				state.page = 1;
				load();
			};
		}
		head.appendChild(th);
	});
	document.getElementById('prev').onclick = function() { state.page--; load(); };
	document.getElementById('next').onclick = function() { state.page++; load(); };
	document.getElementById('paging_search').onclick = function() {
		var key = {};
		document.querySelectorAll('#searchs input').forEach(function(i) { if (i.value) key[i.name] = i.value; });
		state.queryKey = Object.keys(key).length ? JSON.stringify(key) : '';
		state.page = 1;
		load();
	};
	// A button with a url opens it; any other is sent to this page as a server request.
	document.querySelectorAll('#buttons button').forEach(function(b) {
		b.onclick = function() {
			if (b.dataset.url) { location.href = b.dataset.url; return; }
			fetch(url, { method: 'POST', body: new URLSearchParams({ web_request_type: 'requestTypeServer', buttonId: b.dataset.id }) })
				.then(function(r) { return r.text(); }).then(function(t) {
					document.getElementById('message').textContent = t;
					load();
				});
		};
	});
	load();
	</script>
</body>
</html>
