/*
 * The web interview page: renders the screens of the JSON interview API and posts the answers.
 * OPAInterview.start(container, contextPath, deployment, locale) starts an interview through
 * JSONStartOrResumeSession; OPAInterview.render(container, data) shows a screen from its JSON data.
 * Every later request goes to the screen's investigateUrl (the JSONInvestigate action).
 */
(function () {
  "use strict";
  var OPA = window.OPAInterview = {};

  function el(tag, attrs, text) {
    var e = document.createElement(tag);
    if (attrs) for (var k in attrs) if (attrs[k] !== undefined && attrs[k] !== null) e.setAttribute(k, attrs[k]);
    if (text !== undefined && text !== null) e.appendChild(document.createTextNode(text));
    return e;
  }

  function post(url, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open("POST", url, true);
    xhr.withCredentials = true;
    xhr.setRequestHeader("Content-Type", "application/json");
    xhr.onload = function () {
      var data;
      try { data = JSON.parse(xhr.responseText); }
      catch (e) { data = { fatal: true, errors: [{ message: "Unexpected response (" + xhr.status + ")" }] }; }
      done(data, xhr.status);
    };
    xhr.onerror = function () { done({ fatal: true, errors: [{ message: "The server could not be reached." }] }, 0); };
    xhr.send(JSON.stringify(body));
  }

  function message(state, key, fallback) {
    var m = state.config && state.config.messages;
    return (m && m[key]) || fallback;
  }

  function showErrors(container, errors, cls) {
    if (!errors || !errors.length) return;
    var ul = el("ul", { "class": cls || "opa-errors" });
    errors.forEach(function (e) { ul.appendChild(el("li", null, e.message || e.rawMessage)); });
    container.appendChild(ul);
  }

  function inputFor(ctl) {
    var input;
    var value = ctl.value;
    if (ctl.options) {
      input = el("select", { id: "opa-" + ctl.id });
      if (!ctl.mandatory) input.appendChild(el("option", { value: "" }, ""));
      ctl.options.forEach(function (o, i) {
        var opt = el("option", { value: String(i) }, o.text);
        if (o.value === value) opt.selected = true;
        input.appendChild(opt);
      });
      input.getValue = function () { return input.value === "" ? null : ctl.options[Number(input.value)].value; };
    } else if (ctl.valueType === "boolean") {
      input = el("select", { id: "opa-" + ctl.id });
      [["", ""], ["true", "Yes"], ["false", "No"]].forEach(function (p) {
        var opt = el("option", { value: p[0] }, p[1]);
        if (String(value) === p[0]) opt.selected = true;
        input.appendChild(opt);
      });
      input.getValue = function () { return input.value === "" ? null : input.value === "true"; };
    } else {
      var type = { number: "number", currency: "number", date: "date", datetime: "datetime-local", timeofday: "time" }[ctl.valueType] || "text";
      input = el("input", { id: "opa-" + ctl.id, type: type, step: type === "number" ? "any" : null });
      if (value !== null && value !== undefined && typeof value !== "object") input.value = String(value);
      input.getValue = function () {
        if (input.value === "") return null;
        return type === "number" ? Number(input.value) : input.value;
      };
    }
    if (ctl.readOnly) input.disabled = true;
    return input;
  }

  function renderControls(state, parent, controls) {
    controls.forEach(function (ctl) {
      var div = el("div", { "class": "opa-control opa-" + ctl.type, "data-id": ctl.id });
      if (ctl.type === "label") {
        div.appendChild(el("p", null, ctl.text));
      } else if (ctl.type === "input") {
        div.appendChild(el("label", { "for": "opa-" + ctl.id, "class": ctl.mandatory ? "opa-mandatory" : null }, ctl.text));
        var input = inputFor(ctl);
        div.appendChild(input);
        if (ctl.hintText) div.appendChild(el("div", { "class": "opa-hint" }, ctl.hintText));
        if (!ctl.readOnly) state.inputs[ctl.id] = input;
      } else if (ctl.type === "group") {
        if (ctl.text) div.appendChild(el("h2", null, ctl.text));
        div.className += " opa-group";
        renderControls(state, div, ctl.controls || []);
      } else if (ctl.type === "document" || ctl.type === "image") {
        if (ctl.type === "image") div.appendChild(el("img", { src: ctl.url, alt: ctl.text }));
        else div.appendChild(el("a", { href: ctl.url, target: "_blank" }, ctl.text || "Document"));
      } else if (ctl.type === "captcha") {
        div.appendChild(el("label", { "for": "opa-" + ctl.id }, ctl.text));
        if (!ctl.complete) {
          if (ctl.imageUrl) div.appendChild(el("img", { src: ctl.imageUrl, alt: "CAPTCHA" }));
          if (ctl.audioUrl) div.appendChild(el("audio", { src: ctl.audioUrl, controls: "controls" }));
          var text = el("input", { id: "opa-" + ctl.id, type: "text" });
          text.getValue = function () { return text.value; };
          div.appendChild(text);
          state.inputs[ctl.id] = text;
        }
      } else if (ctl.type === "attachment") {
        div.appendChild(el("label", { "for": "opa-" + ctl.id, "class": ctl.mandatory ? "opa-mandatory" : null }, ctl.text));
        (ctl.files || []).forEach(function (f) { div.appendChild(el("a", { href: f.url }, f.name)); div.appendChild(el("br")); });
        var file = el("input", { id: "opa-" + ctl.id, type: "file", multiple: "multiple" });
        div.appendChild(file);
        state.files[ctl.id] = file;
      } else if (ctl.text) {
        div.appendChild(el("p", null, ctl.text));
      }
      parent.appendChild(div);
    });
  }

  function readFiles(state, done) {
    var result = {}, pending = 0;
    Object.keys(state.files).forEach(function (id) {
      Array.prototype.forEach.call(state.files[id].files, function (f) {
        pending++;
        var reader = new FileReader();
        reader.onload = function () {
          var url = String(reader.result);
          (result[id] = result[id] || []).push({ name: f.name, data: url.substring(url.indexOf(",") + 1) });
          if (--pending === 0) done(result);
        };
        reader.readAsDataURL(f);
      });
    });
    if (pending === 0) done(result);
  }

  OPA.render = function (container, data) {
    container.innerHTML = "";
    var state = OPA.state = OPA.state || {};
    if (data.config) state.config = data.config;
    if (data.fatal || !data.screen) {
      container.appendChild(el("h1", { "class": "opa-title" }, message(state, "error-screen-title", "Error")));
      showErrors(container, data.errors);
      return;
    }
    state.data = data;
    state.inputs = {};
    state.files = {};
    var form = el("form", { "class": "opa-screen", "data-screen": data.screen.id });
    form.appendChild(el("h1", { "class": "opa-title" }, data.screen.title));
    showErrors(form, data.errors);
    showErrors(form, data.warnings, "opa-warnings");
    renderControls(state, form, data.screen.controls || []);

    var buttons = el("div", { "class": "opa-buttons" });
    if (data.screen.action !== "stop") {
      var next = el("button", { type: "submit", "class": "opa-next" },
                    data.screen.action === "submit" ? message(state, "submit-button", "Submit") : message(state, "next-button", "Next"));
      buttons.appendChild(next);
    }
    var restart = el("button", { type: "button", "class": "opa-restart" }, message(state, "restart-button", "Start again"));
    restart.onclick = function () { post(data.investigateUrl, { operation: "restart" }, function (d) { OPA.render(container, d); }); };
    buttons.appendChild(restart);
    form.appendChild(buttons);

    var locales = state.config && state.config.locales;
    if (locales && locales.length > 1) {
      var lang = el("select", { "class": "opa-language", "aria-label": message(state, "language-label", "Language") });
      locales.forEach(function (l) { var o = el("option", { value: l }, l); if (l === data.locale) o.selected = true; lang.appendChild(o); });
      lang.onchange = function () { post(data.investigateUrl, { operation: "changeLang", locale: lang.value }, function (d) { OPA.render(container, d); }); };
      form.appendChild(lang);
    }

    form.onsubmit = function (ev) {
      ev.preventDefault();
      var controls = {};
      Object.keys(state.inputs).forEach(function (id) { controls[id] = state.inputs[id].getValue(); });
      readFiles(state, function (attachments) {
        post(data.investigateUrl, { operation: "submitScreen", screenId: data.screen.id, controls: controls, attachments: attachments },
             function (d) {
               if (d.redirectUrl) { window.location = d.redirectUrl; return; }
               OPA.render(container, d);
             });
      });
    };
    container.appendChild(form);
  };

  OPA.start = function (container, contextPath, deployment, locale) {
    var start = { operation: "start", deploymentName: deployment };
    if (locale) start.locale = locale;
    post(contextPath + "/JSONStartOrResumeSession", [start], function (res) {
      var d = res.result ? res.result[0] : res;
      if (d && d.isAugust2016Interview) { window.location = d.frameUrl; return; }
      OPA.render(container, d || { fatal: true, errors: [] });
    });
  };
})();
