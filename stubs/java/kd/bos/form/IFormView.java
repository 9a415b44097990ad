// Stand-in for the host platform's form view, which the caller hands in: an interface only.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String message);
}
