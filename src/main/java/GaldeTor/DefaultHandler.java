package GaldeTor;

class DefaultHandler extends BaseHandler {

    public DefaultHandler() {
        // The handler only passes DEFAULT_KIND to the base and adds no behaviour.
        super(DEFAULT_KIND);
    }
}
