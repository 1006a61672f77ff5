/*
 * The interview script of the mobile client: shows the screen of the page JSON (screen.controls)
 * as a form and sends the answers to the page bean's submit(goalState, request) through the
 * container, as a submitScreen request with the screen's input values by control id.
 */
var OPAInterview = (function () {
    function field(control) {
        var row = document.createElement("p");
        var label = document.createElement("label");
        label.appendChild(document.createTextNode(control.text || ""));
        row.appendChild(label);
        if (control.type !== "input") {
            return row;
        }
        var input;
        if (control.options) {
            input = document.createElement("select");
            control.options.forEach(function (opt) {
                var o = document.createElement("option");
                o.value = opt.value === null ? "" : opt.value;
                o.text = opt.text;
                input.appendChild(o);
            });
        } else {
            input = document.createElement("input");
            input.type = control.valueType === "boolean" ? "checkbox"
                : (control.valueType === "number" || control.valueType === "currency") ? "number"
                : control.valueType === "date" ? "date" : "text";
        }
        input.name = control.id;
        input.setAttribute("data-attribute", control.attributeId || control.id);
        input.setAttribute("data-type", control.valueType);
        if (input.type === "checkbox") {
            input.checked = control.value === true;
        } else if (control.value !== null && control.value !== undefined) {
            input.value = control.value;
        }
        input.disabled = control.readOnly === true;
        label.appendChild(input);
        return row;
    }

    function value(input) {
        var type = input.getAttribute("data-type");
        if (type === "boolean") return input.checked;
        if (input.value === "") return null;
        if (type === "number" || type === "currency") return Number(input.value);
        return input.value;
    }

    function render(form, page) {
        form.innerHTML = "";
        var title = document.createElement("h1");
        title.appendChild(document.createTextNode(page.screen.title));
        form.appendChild(title);
        (page.errors || []).forEach(function (e) {
            var p = document.createElement("p");
            p.className = "opa-error";
            p.appendChild(document.createTextNode(e.message));
            form.appendChild(p);
        });
        page.screen.controls.forEach(function (c) { form.appendChild(field(c)); });
        var submit = document.createElement("button");
        submit.type = "submit";
        submit.appendChild(document.createTextNode("Next"));
        form.appendChild(submit);
        form.onsubmit = function () {
            var controls = {};
            Array.prototype.forEach.call(form.querySelectorAll("[data-attribute]"), function (input) {
                if (!input.disabled) {
                    controls[input.name] = value(input);
                }
            });
            var request = { operation: "submitScreen", data: [], controls: controls };
            adf.mf.api.invokeMethod("com.oracle.determinations.mobile.pages.InterviewPage", "submit",
                encodeURIComponent(page.goalState), JSON.stringify(request),
                function (req, res) { if (res) { render(form, JSON.parse(res)); } },
                function (req, err) { window.alert(err); });
            return false;
        };
    }

    return { render: render };
})();
