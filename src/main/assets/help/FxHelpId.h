/* Help topic ids: "#define NAME NUMBER". A dialog's help id is looked up here by number, and
   NAME is looked up as an alias in topicmapping.ali to find the page under help/<language>/. */
#define IDH_LAYERS      1001
#define IDH_SETTINGS    1002
