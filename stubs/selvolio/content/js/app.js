// A page script of the stand-in's content: shows when the page was loaded.
document.addEventListener("DOMContentLoaded", function () {
    document.getElementById("status").textContent += " Loaded " + new Date().toISOString();
});
