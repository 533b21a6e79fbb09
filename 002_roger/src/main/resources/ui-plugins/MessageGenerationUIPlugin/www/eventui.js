// The functions the Message Generation form calls (MessageGenerationUIPlugin's page and the
// page its servlet answers with).

// Enables the input with id inputId while the radio button with id radioId is checked.
function enableIfChecked(radioId, inputId) {
  var input = document.getElementById(inputId);
  input.disabled = !document.getElementById(radioId).checked;
  input.required = !input.disabled;
}

// Adds a metadata key and value pair (form fields 'key' and 'val') to the element with id divId.
function addMetadata(divId) {
  var row = document.createElement('div');
  row.innerHTML = 'Key <input type="text" name="key" required> Value <input type="text" name="val">'
    + ' <button type="button">Remove</button>';
  row.querySelector('button').onclick = function () { row.remove(); };
  document.getElementById(divId).appendChild(row);
}
