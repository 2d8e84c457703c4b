; LISP plugin folder: each .lsp file here is loaded when a drawing is opened.
(princ)
