package com.telratec.st_caplink.gui;

import com.airhacks.afterburner.injection.Injector;
import com.airhacks.afterburner.views.FXMLView;

/**
 * Holds one view class with its lazily created view and presenter, so each view is built once and
 * reused.
 */
public class ViewBundle {
    private final Class<? extends FXMLView> viewClass;
    private FXMLView fxmlView;
    private Presenter presenter;

    public ViewBundle(Class<? extends FXMLView> aViewClass) {
        this.viewClass = aViewClass;
    }

    /**
     * This method implements lazy loading of the view: Only on first call, the 
     * view is actually instantiated.
     * 
     * @return the view instance
     */
    public FXMLView getFXMLView() {
        if (fxmlView == null) {
            // The view is created through afterburner's Injector, and its presenter is cached at
            // the same moment.
            this.fxmlView = (FXMLView)Injector.instantiateModelOrService(viewClass);
            this.presenter = (Presenter)fxmlView.getPresenter();
        }
         
        return fxmlView;
    }
    
    /**
     * Returns null until getFXMLView() has run once.
     */
    public Presenter getPresenter() {
        return presenter;
    }
}
