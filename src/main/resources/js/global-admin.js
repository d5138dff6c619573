/* Xsquash global administration: the server list and the create and update forms. */
(function () {
    var contextPath = location.pathname.replace(/\/plugins\/servlet\/.*$/, '');
    var api = contextPath + '/rest/xsquash/1.0/';
    var adminPage = contextPath + '/plugins/servlet/xsquash/global-admin';
    var formPage = contextPath + '/plugins/servlet/xsquash/server-form';

    function call(method, path, body) {
        return fetch(api + path, {
            method: method,
            credentials: 'same-origin',
            headers: {'Content-Type': 'application/json', 'Accept': 'application/json'},
            body: body === undefined ? undefined : JSON.stringify(body)
        });
    }

    function showMessage(text) {
        document.getElementById('xsquash-message').textContent = text;
    }

    function cell(row, text) {
        var td = row.insertCell();
        td.textContent = text;
        return td;
    }

    function loadServers(table) {
        var body = table.tBodies[0];
        call('GET', 'server-config').then(function (response) {
            return response.ok ? response.json() : [];
        }).then(function (servers) {
            body.innerHTML = '';
            servers.forEach(function (server) {
                var row = body.insertRow();
                row.setAttribute('data-id', server.id);
                cell(row, server.squashServerNameInJira);
                cell(row, server.squashURL);
                cell(row, server.jiraServerNameInSquash);
                var status = cell(row, table.dataset.checking);
                status.className = 'xsquash-status';
                call('GET', 'server-config/status/' + encodeURIComponent(server.id)).then(function (response) {
                    status.textContent = response.ok ? table.dataset.up : table.dataset.down;
                });
                var actions = row.insertCell();
                var edit = document.createElement('a');
                edit.href = formPage + '?uuid=' + encodeURIComponent(server.id);
                edit.textContent = table.dataset.edit;
                var remove = document.createElement('button');
                remove.type = 'button';
                remove.className = 'xsquash-delete';
                remove.textContent = table.dataset.delete;
                remove.addEventListener('click', function () {
                    if (confirm(table.dataset.confirm)) {
                        deleteServer(table, server.id);
                    }
                });
                actions.appendChild(edit);
                actions.appendChild(document.createTextNode(' '));
                actions.appendChild(remove);
            });
        });
    }

    function deleteServer(table, id) {
        call('GET', 'project-config/server/' + encodeURIComponent(id)).then(function (response) {
            if (response.status === 401) {
                return response.text().then(showMessage);
            }
            return call('DELETE', 'server-config/' + encodeURIComponent(id)).then(function () {
                showMessage('');
                loadServers(table);
            });
        });
    }

    function setUpForm(form) {
        function showAuthFields() {
            var token = form.elements.auth.value === 'token';
            form.querySelectorAll('.xsquash-basic').forEach(function (label) { label.hidden = token; });
            form.querySelectorAll('.xsquash-token').forEach(function (label) { label.hidden = !token; });
        }
        form.querySelectorAll('input[name=auth]').forEach(function (radio) { radio.addEventListener('change', showAuthFields); });
        showAuthFields();
        form.addEventListener('submit', function (event) {
            event.preventDefault();
            var uuid = form.elements.uuid.value;
            var token = form.elements.auth.value === 'token';
            var config = {
                squashServerNameInJira: form.elements.squashServerNameInJira.value,
                squashURL: form.elements.squashURL.value.replace(/\/+$/, ''),
                jiraServerNameInSquash: form.elements.jiraServerNameInSquash.value,
                login: token ? null : form.elements.login.value,
                password: token ? null : form.elements.password.value,
                token: token ? form.elements.token.value : null
            };
            if (uuid) {
                config.uuid = uuid;
            }
            call(uuid ? 'PUT' : 'POST', 'server-config' + (uuid ? '/' + encodeURIComponent(uuid) : ''), config).then(function (response) {
                if (response.ok) {
                    location.href = adminPage;
                } else {
                    response.text().then(showMessage);
                }
            });
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('.xsquash-server-form-link').forEach(function (link) { link.href = formPage; });
        document.querySelectorAll('.xsquash-global-admin-link').forEach(function (link) { link.href = adminPage; });
        var table = document.getElementById('xsquash-servers');
        if (table) {
            loadServers(table);
        }
        var form = document.getElementById('xsquash-server-form');
        if (form) {
            setUpForm(form);
        }
    });
})();
