/*
 * Handles a BrowserScreen's commands and a send-and-confirm dialog flow driven by the state field.
 * onCommand bumps a screen.stats counter for most commands and calls checkConnection, then opens a
 * server address, shows postScreen or starts a camera capture. Captured bytes are copied into
 * pendingData and sent by sendRequest through the screen's communicator. onSuccess and onError
 * match replies by requestId and move state to 1 or 2. The soft-key handlers read state to cancel,
 * resend, run command 11048 or just close the dialog.
 */
package unnamed;

public final class NetworkHandler implements ActionListener, KeyHandler, ActionHost {
    /**
     * Supplies stats, dialogs, communicator, session and controller to every handler here.
     */
    BrowserScreen screen;

    /**
     * Built once from the same screen; commands 11007 and 11008 show it.
     */
    PicPostScreen postScreen;

    /**
     * Id the communicator gave the request in flight, or -1 when none; replies and errors for any
     * other id are ignored.
     */
    private int requestId = -1;

    /**
     * -1 idle, 0 request sent and awaiting a reply, 1 success dialog shown, 2 failure dialog
     * shown.
     */
    private int state = -1;

    /**
     * Kept so that confirming the failure dialog resends the same bytes. It is cleared on success.
     */
    private byte[] pendingData = null;

    public NetworkHandler(BrowserScreen screen) {
        this.screen = screen;
        this.postScreen = new PicPostScreen(screen);
    }

    /**
     * Ids not listed, and 11051, do nothing.
     */
    public final void onCommand(int commandId) {
        String url;

        switch (commandId) {
            // The counter is bumped and saved even when checkConnection fails and shows its login
            // dialog instead.
            case 11001:
                this.screen.stats.postCount++;
                this.screen.stats.update();

                if (this.checkConnection()) {
                    this.screen.openAddress(ServerClient.buildUrl((byte) 14, 4, "&B_UID=" + AccountStore.getUserId()), false);
                }
                return;
            case 11005:
                // Unlike the other address commands, this one neither checks the connection nor
                // counts.
                url = ServerClient.buildUrl(BrowserScreen.pageIndexes[1], 4, null);
                this.screen.openAddress(url, false);
                return;
            case 11006:
                this.screen.controller.returnToMain();
                return;
            case 11007:
                this.screen.stats.refreshCount++;
                this.screen.stats.update();

                if (this.checkConnection()) {
                    this.postScreen.onShow();
                }

                return;
            case 11008:
                this.screen.stats.syncCount++;
                this.screen.stats.update();
                if (this.checkConnection()) {
                    // Unlike 11007, this calls onRefresh before onShow.
                    this.postScreen.onRefresh();
                    this.postScreen.onShow();
                }

                return;
            case 11009:
                this.screen.stats.memoryCount++;
                this.screen.stats.update();
                // totalMemory is in bytes and is divided by 1000 before the test against 200.
                // Example: 180,000 bytes gives 180, which is below 200, so the message shows and
                // nothing else runs.
                Runtime runtime = Runtime.getRuntime();

                if ((runtime.totalMemory() / 1000L) < 200L) {
                    // This dialog leaves state unchanged, so the right key only resets it.
                    this.screen.dialogs.showWithListener(BrowserScreen.extraDialogId, this);
                    this.screen.dialogs.setText(UiStrings.getString(264));
                    this.screen.dialogs.setRightLabel(UiStrings.getString(1));
                    return;
                }

                if (this.checkConnection()) {
                    if (Platform.supportsVideoCapture()) {
                        // The confirm dialog's result comes back through onLeftSoftKey.
                        CameraCapture.show(this.screen.controller, null, UiStrings.getString(39), UiStrings.getString(265), this);
                    } else {
                        // Without capture support, this dialog's keys go to the screen, not to
                        // this handler.
                        this.screen.dialogs.showWithListener(BrowserScreen.userDialogId, this.screen);
                        this.screen.dialogs.setText(UiStrings.getString(266));
                        this.screen.dialogs.setRightLabel(UiStrings.getString(0));
                    }
                }
                return;
            // The only address command here that bumps no counter.
            case 11047:
                if (this.checkConnection()) {
                    this.screen.openAddress(ServerClient.buildUrl((byte) 15, 4, "&B_UID=" + AccountStore.getUserId()), false);
                }

                return;
            case 11048:
                this.screen.stats.retryCount++;
                this.screen.stats.update();

                if (this.checkConnection()) {
                    this.screen.openAddress(ServerClient.buildUrl((byte) 16, 4, "&B_UID=" + AccountStore.getUserId()), false);
                }

                return;
            case 11050:
                this.screen.showPageInfo();
                return;
            case 11051:
                return;
        }
    }

    /**
     * Sends data to page 9 with the user id appended and this as listener. The new id replaces any
     * earlier requestId, so replies to an older request are then ignored.
     */
    private void sendRequest(byte[] data) {
        HttpRequest request = PacketCodec.newRequest(
                ServerClient.buildUrl(
                        (byte) 9,
                        -1,
                        "&B_UID=" + AccountStore.getUserId()
                ),
                data,
                this
        );
        // The dialog is keyed by requestId. state 0 lets onRightSoftKey cancel this request.
        this.requestId = this.screen.communicator.enqueue(request);
        this.screen.dialogs.showWithListener(this.requestId, this);
        this.screen.dialogs.setRightLabel(UiStrings.getString(2));
        this.screen.dialogs.setScrolling(true);
        this.state = 0;
        this.screen.dialogs.setText(UiStrings.getString(274));
    }

    /**
     * The confirm key from the camera sends the captured bytes; from the shared dialog, its effect
     * depends on state.
     */
    public final void onLeftSoftKey(Object source) {
        if (source instanceof CameraCapture) {
            // With no image data, nothing is sent and the camera stays open.
            byte[] result = CameraCapture.getImageData();

            if (result == null) {
                return;
            }

            // The bytes are copied before CameraCapture.dispose, so pendingData is held in this
            // object's own array for later resends.
            this.pendingData = new byte[result.length];
            System.arraycopy(result, 0, this.pendingData, 0, result.length);
            CameraCapture.dispose();
            this.sendRequest(this.pendingData);
        } else if (source.equals(this.screen.dialogs)) {
            // In state 2, confirming resends pendingData. In state 1, it closes the dialog and runs
            // command 11048.
            if (this.state == 2) {
                // With no saved bytes there is nothing to resend, so the dialog just closes.
                if (this.pendingData != null) {
                    this.sendRequest(this.pendingData);
                } else {
                    this.screen.dialogs.reset();
                }
            } else if (this.state == 1) {
                // State is reset before 11048 runs, so the dialogs opened by that command start
                // from idle.
                this.state = -1;
                this.screen.dialogs.reset();
                this.onCommand(11048);
            }
        }
    }

    /**
     * From the camera, a running capture is stopped, and otherwise the camera is released. From
     * the dialog, every state resets it, and only state 0 also cancels the pending request.
     */
    public final void onRightSoftKey(Object source) {
        if (source instanceof CameraCapture) {
            if (CameraCapture.isCapturing()) {
                CameraCapture.stopCapture();
            } else {
                CameraCapture.dispose();
            }
        } else if (source.equals(this.screen.dialogs)) {
            if (this.state == 0) {
                this.screen.communicator.cancel(this.requestId);
                // the cancelled request's late error or reply is then not taken for this one
                this.requestId = -1;
                this.state = -1;
                this.screen.dialogs.reset();
            } else if (this.state == 1) {
                this.state = -1;
                this.screen.dialogs.reset();
            } else if (this.state == 2) {
                this.state = -1;
                this.screen.dialogs.reset();
            } else if (this.state == -1) {
                this.screen.dialogs.reset();
            } else {
                this.screen.dialogs.reset();
            }
        }
    }

    public final void onFire(Object source) {
    }

    /**
     * When login is required and the session is not connected, shows a dialog whose keys go to the
     * screen and returns false; otherwise returns true with no side effect. Callers skip their
     * action on false.
     */
    public final boolean checkConnection() {
        if (AccountStore.isLoginRequired() && !this.screen.session.isConnected()) {
            this.screen.dialogs.showWithListener(BrowserScreen.exitDialogId, this.screen);
            this.screen.dialogs.setText(UiStrings.getString(275));
            this.screen.dialogs.setLeftLabel(UiStrings.getString(276));
            this.screen.dialogs.setRightLabel(UiStrings.getString(2));
            return false;
        }

        return true;
    }

    /**
     * Acts only for the awaited id while in state 0. requestId is cleared before state is checked,
     * so any later reply with the same id is ignored.
     */
    public final void onSuccess(HttpRequest request, HttpRequest response) {
        String[] fields;
        int id;
        byte[] body = response.getBody();

        if ((id = request.getId()) > 0) {
            try {
                if (id != this.requestId) {
                    return;
                }

                this.requestId = -1;

                if (this.state != 0) {
                    return;
                }

                this.state = -1;

                if ((fields = PacketCodec.parseFields(body)) != null && fields.length > 0) {
                    // A first field of 1 means success, and anything else (another number, a
                    // word) shows the failure dialog. A null or empty field list changes no dialog.
                    if (fields[0].trim().equals("1")) {
                        // pendingData is dropped because the send succeeded; state 1 makes the
                        // left key run command 11048.
                        this.screen.dialogs.reset();
                        this.state = 1;
                        this.screen.dialogs.showWithListener(id, this);
                        this.screen.dialogs.setText(UiStrings.getString(277));
                        this.screen.dialogs.setLeftLabel(UiStrings.getString(524));
                        this.screen.dialogs.setRightLabel(UiStrings.getString(1));
                        this.pendingData = null;
                        return;
                    }

                    // Failure keeps pendingData, and state 2 lets the left key resend it.
                    this.screen.dialogs.reset();
                    this.screen.dialogs.showWithListener(id, this);
                    this.screen.dialogs.setText(UiStrings.getString(278));
                    this.screen.dialogs.setLeftLabel(UiStrings.getString(279));
                    this.screen.dialogs.setRightLabel(UiStrings.getString(2));
                    this.state = 2;
                }

                return;
            } catch (Throwable err) {
                return;
            }
        }

        return;
    }

    /**
     * Shows the same failure dialog as a status other than 1. State 2 lets confirming resend
     * pendingData.
     */
    public final void onError(HttpRequest request, HttpRequest response) {
        int id;
        // Only the awaited id is handled, and unlike onSuccess, state is not checked.
        if ((id = request.getId()) > 0 && id == this.requestId) {
            this.requestId = -1;
            this.screen.dialogs.reset();
            this.screen.dialogs.showWithListener(id, this);
            this.screen.dialogs.setText(UiStrings.getString(278));
            this.screen.dialogs.setLeftLabel(UiStrings.getString(279));
            this.screen.dialogs.setRightLabel(UiStrings.getString(2));
            this.state = 2;
        }
    }

    /**
     * Always lets the communicator go on (at step 3: read the body).
     */
    public final boolean onStep(HttpRequest request, HttpRequest response, int stage) {
        return true;
    }
}
