/*
 * Turns WML page text into a tree of typed nodes and hands the finished deck to a WmlBrowser.
 * parse walks the characters with a state machine that gathers tag names, attributes and text, and
 * calls handleTag once for each finished tag. handleTag builds a node for an opening tag, attaches
 * it under the element on top of a shared stack and pushes it; a closing tag pops. Image, input,
 * event and timer nodes are also collected into lists, which closeDocument moves into the
 * WmlDocument before giving it to the browser; this happens on a closing wml tag, or when parsing
 * fails while a deck is open. Calls to parse run one at a time under a lock, and a call that
 * arrives while another runs asks that one to stop at its next tag.
 */
package unnamed;

import java.util.Stack;

/**
 * Parse calls on one instance run one at a time under parseLock, and the fields below carry the
 * tree being built from one handleTag call to the next.
 */
public final class WmlParser {
    /**
     * requestedUrl, url and postData are copied onto every WmlDocument created when a wml tag
     * opens, so they must be set before parse runs.
     */
    String url = null;
    /**
     * Open elements, innermost on top; new nodes and text runs attach to the top entry. Every
     * opening tag, self-closing ones included, pushes exactly one entry, and a closing tag pops
     * one by position only, without comparing names. The stack is emptied whenever a parse ends.
     */
    private Stack elementStack = new Stack();
    /**
     * Parent for the node handleTag is creating. It is set from the stack top at each opening tag
     * and text run, and keeps its previous value when the stack is empty; closeDocument resets it
     * to null.
     */
    private TreeNode currentNode;
    /**
     * Deck under construction, replaced by a new WmlDocument at each opening wml tag; text nodes
     * and many tag handlers record themselves as its lastNode.
     */
    private WmlDocument document;
    /**
     * These four lists are created with each deck and are non-null only from the opening wml tag
     * until closeDocument hands them over. That is why the catch block in parse tests imageList to
     * tell whether a deck is open.
     */
    private NodeList imageList;
    private NodeList inputList;
    private NodeList eventList;
    private NodeList timerList;
    /**
     * Receives each finished deck through setDocument; its keyMask decides whether mttapp nodes
     * are attached.
     */
    private WmlBrowser browser;
    /**
     * Becomes pageUrl of each new WmlDocument, while url becomes its baseUrl and postData is
     * stored as its postData.
     */
    String requestedUrl = null;
    byte[] postData = null;
    /**
     * Zero-length array used only as the monitor that keeps parse calls from overlapping.
     */
    private int[] parseLock = new int[0];
    /**
     * Set while a parse holds the lock, and read without the lock by a newly arriving parse to
     * decide whether to request an abort.
     */
    private volatile boolean parsing = false;
    /**
     * Abort request for the parse that currently holds the lock. It is checked only after each
     * dispatched tag, so a long run of text is not interrupted.
     */
    private volatile boolean abortRequested = false;

    public WmlParser(WmlBrowser browser) {
        this.browser = browser;
    }

    /**
     * Finishes the open deck: pops the remaining stack entry, moves the four lists into the
     * document and publishes it. The close branch in handleTag never pops the last entry, so for
     * "<wml><card></card></wml>" only the root is left when the closing wml arrives, and this pop
     * removes it. It expects document and the lists from an earlier opening wml tag.
     */
    private void closeDocument() {
        synchronized(this.elementStack) {
            if(this.elementStack.size() > 0) {
                this.elementStack.pop();
            }
        }

        // Cleared so that a later opening tag on the empty stack does not attach to a node of the
        // published deck.
        this.currentNode = null;
        // Each list is nulled right after it is handed over, so a later failure in the same parse
        // finds imageList null and does not publish this deck a second time, unless another wml
        // tag has opened a new deck.
        this.document.setList(this.imageList, (short)1);
        this.imageList = null;
        this.document.setList(this.inputList, (short)6);
        this.inputList = null;
        this.document.setList(this.eventList, (short)7);
        this.eventList = null;
        this.document.setList(this.timerList, (short)8);
        this.timerList = null;
        // The browser gets the deck only after all four lists are in place.
        this.browser.setDocument(this.document);
    }

    /**
     * States: 0 text, 1 just after '<', 2 tag name, 3 between attributes, 4 attribute name, 5
     * after '=', 6 quoted value, 7 (STATE_DISPATCH) dispatch of a finished tag, 8 skip "<?...>", 9 just
     * after "<!", 10 inside a comment. A null pageData is ignored.
     */
    public final void parse(String pageData) {
        // Attributes of the tag being read, replaced by a fresh record after each dispatch.
        ByRecord attrs = new ByRecord();
        // Index in attrs of the attribute named most recently; values finished in states 5 and 6
        // are written there. It returns to -1 before each tag.
        short lastAttribute = -1;
        int index = 0;
        int state = 0;
        final byte STATE_DISPATCH = 7;
        if(pageData == null) {
            return;
        } else {
            char[] data = pageData.toCharArray();
            StringBuffer buffer = new StringBuffer();
            String name = null;
            // Becomes 1 once a value has started without a quote. After that a quote character
            // counts as part of the value and whitespace ends it.
            int unquotedValue = 0;
            // 1 while state 9 is at the very start of a "<!" construct. Only then does "--" open a
            // comment, so "<!DOCTYPE x -- y>" is skipped as a whole.
            int declarationStart = 1;
            // 1 while a tag found inside a comment is being read. It sends dispatch back to state
            // 10 instead of state 0, so the rest of the comment is still read as comment.
            int inCommentTag = 0;
            // The quote character that opened the current value; the other kind may appear inside
            // it.
            char quote = '"';
            // tag kind: 1 opening, 2 closing, 3 self-closing
            int tagKind = 1;

            // Checked outside the lock so that another call still parsing can be seen. That call
            // stops at its next tag and releases the lock, which this call then takes.
            if(this.parsing) {
                this.abortRequested = true;
            }

            // Only one parse at a time may build a tree, because the stack, currentNode, document
            // and lists are shared fields.
            synchronized(this.parseLock) {
                try {
                    this.parsing = true;
                    // a request to stop the parse that held the lock before is not for this one
                    this.abortRequested = false;

                    // Most states move forward one character per pass. Where a state steps index
                    // back, the next state reads the same character again.
                    for(; index < data.length; ++index) {
                        //Parse the xml
                        switch(state) {
                            // Text state: characters pile up until '<'. Text is emitted only when
                            // a '<' follows it, so characters after the last tag produce no node.
                            case 0:
                                switch(data[index]) {
                                    case '<':
                                        state = 1;
                                        if(buffer.length() > 0) {
                                            // Entities are decoded before the blank test, so runs
                                            // that are blank after decoding produce no node.
                                            String decoded = Entities.decode(buffer.toString());
                                            if(decoded.trim().length() != 0) {
                                                String text = StringUtil.normalizeText(decoded);
                                                if(!this.elementStack.empty()) {
                                                    // Text attaches to the top open element. Before any
                                                    // element is open there is no parent, and the text
                                                    // is dropped.
                                                    this.currentNode = (TreeNode)this.elementStack.peek();
                                                    if(this.currentNode != null) {
                                                        ListNode textNode;
                                                        (textNode = new ListNode()).setType(218);
                                                        textNode.text = text;
                                                        this.currentNode.addChild(textNode);
                                                        this.document.lastNode = textNode;
                                                    }
                                                }
                                            }

                                            // The buffer is replaced only when it held something;
                                            // an empty one is reused.
                                            buffer = new StringBuffer();
                                        }
                                        continue;
                                    default:
                                        buffer.append(data[index]);
                                        continue;
                                }
                            // Just after '<': a name-start character (ASCII letters, ':', '_' or
                            // one of the listed ranges) begins a tag name. Any other character is
                            // handled in the innermost branch below.
                            case 1:
                                if(data[index] < 97 || data[index] > 122) {
                                    if(data[index] < 65 || data[index] > 90) {
                                        if(data[index] != 58 && data[index] != 95) {
                                            if(data[index] < 192 || data[index] > 214) {
                                                if(data[index] < 216 || data[index] > 246) {
                                                    if(data[index] < 248 || data[index] > 255) {
                                                        if(data[index] < 880 || data[index] > 893) {
                                                            if(data[index] < 895 || data[index] > 8191) {
                                                                if(data[index] < 8204 || data[index] > 8205) {
                                                                    if(data[index] < 8304 || data[index] > 8591) {
                                                                        if(data[index] < 11264 || data[index] > 12271) {
                                                                            if(data[index] < 12289 || data[index] > 55295) {
                                                                                if(data[index] < 63744 || data[index] > 64975) {
                                                                                    if(data[index] < 65008 || data[index] > 65533) {
                                                                                        // '/' marks a closing tag and keeps state 1, so in
                                                                                        // "</p>" the 'p' is read next as the start of the
                                                                                        // name.
                                                                                        if(data[index] == 47) {
                                                                                            tagKind = 2;
                                                                                            continue;
                                                                                        }

                                                                                        // '?' begins a processing instruction such as "<?xml
                                                                                        // ...?>", which state 8 skips.
                                                                                        if(data[index] == 63) {
                                                                                            state = 8;
                                                                                            continue;
                                                                                        }

                                                                                        // '!' leads to state 9, which handles declarations
                                                                                        // and comments.
                                                                                        if(data[index] == 33) {
                                                                                            state = 9;
                                                                                            continue;
                                                                                        }

                                                                                        // An empty tag such as "<>" is dispatched with name
                                                                                        // still null. Stepping index back makes the dispatch
                                                                                        // run on the '>' position, so the character after it
                                                                                        // starts fresh in state 0.
                                                                                        if(data[index] == 62) {
                                                                                            state = STATE_DISPATCH;
                                                                                            --index;
                                                                                        }
                                                                                        // Whitespace and any other characters are skipped
                                                                                        // here, so "< p>" still reads the tag p.
                                                                                        continue;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Index steps back so that state 2 reads this character as the
                                // first letter of the name.
                                state = 2;
                                --index;
                                continue;
                            // Tag name: it ends at whitespace, after which attributes follow, or
                            // at '>'.
                            case 2:
                                if(data[index] != 32 && data[index] != 9 && data[index] != 13 && data[index] != 10) {
                                    if(data[index] == 62) {
                                        state = STATE_DISPATCH;
                                        name = buffer.toString();
                                        buffer = new StringBuffer();
                                        // index now points at the character before '>'. With
                                        // inCommentTag, "<!--mttbr-->" has collected "mttbr--". The
                                        // "--" is cut off and index is moved back so that after
                                        // dispatch, state 10 reaches the "-->" that ends the
                                        // comment.
                                        --index;
                                        if(inCommentTag != 0 && data[index] == 45 && data[index - 1] == 45) {
                                            name = name.substring(0, name.length() - 2);
                                            index -= 3;
                                        }
                                    } else if(data[index] == 47 && (data.length > index + 1 && data[index + 1] == 62 || data.length > index + 3 && data[index + 1] == 45 && data[index + 2] == 45 && data[index + 3] == 62)) {
                                        tagKind = 3;
                                    } else {
                                        buffer.append(data[index]);
                                    }
                                    continue;
                                }

                                // Whitespace ends the name; any further whitespace is skipped in
                                // state 3.
                                state = 3;
                                name = buffer.toString();
                                buffer = new StringBuffer();
                                continue;
                            // Between attributes: a name-start character begins an attribute,
                            // while whitespace and other characters are skipped.
                            case 3:
                                if(data[index] < 97 || data[index] > 122) {
                                    if(data[index] < 65 || data[index] > 90) {
                                        if(data[index] != 58 && data[index] != 95) {
                                            if(data[index] < 192 || data[index] > 214) {
                                                if(data[index] < 216 || data[index] > 246) {
                                                    if(data[index] < 248 || data[index] > 255) {
                                                        if(data[index] < 880 || data[index] > 893) {
                                                            if(data[index] < 895 || data[index] > 8191) {
                                                                if(data[index] < 8204 || data[index] > 8205) {
                                                                    if(data[index] < 8304 || data[index] > 8591) {
                                                                        if(data[index] < 11264 || data[index] > 12271) {
                                                                            if(data[index] < 12289 || data[index] > 55295) {
                                                                                if(data[index] < 63744 || data[index] > 64975) {
                                                                                    if(data[index] < 65008 || data[index] > 65533) {
                                                                                        // The same self-closing test as in state 2.
                                                                                        if(data[index] == 47 && (data.length > index + 1 && data[index + 1] == 62 || data.length > index + 3 && data[index + 1] == 45 && data[index + 2] == 45 && data[index + 3] == 62)) {
                                                                                            tagKind = 3;
                                                                                        } else if(data[index] == 62) {
                                                                                            state = STATE_DISPATCH;
                                                                                            --index;
                                                                                            // Inside a comment the tag ends in "-->", and index
                                                                                            // goes back two more so that after dispatch state 10
                                                                                            // still finds "-->" and closes the comment. For
                                                                                            // "mttbr a='1'-->" index lands on the closing quote.
                                                                                            if(inCommentTag != 0 && data[index] == 45 && data[index - 1] == 45) {
                                                                                                index -= 2;
                                                                                            }
                                                                                        }
                                                                                        continue;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Index steps back so that state 4 reads this character as the
                                // first of the attribute name.
                                state = 4;
                                --index;
                                continue;
                            // Attribute name: only '=' ends it, and whitespace inside is dropped,
                            // so "a b=1" records the name "ab".
                            case 4:
                                if(data[index] == 61) {
                                    state = 5;
                                    unquotedValue = 0;
                                    String attrName = buffer.toString();
                                    // The attribute is added by name only; state 5 or 6 fills in
                                    // its value at index lastAttribute.
                                    if(attrName != null && attrName.length() > 0) {
                                        ++lastAttribute;
                                        attrs.addAttribute("", attrName, "", "", "");
                                    }
                                    buffer = new StringBuffer();
                                } else if(data[index] != 32 && data[index] != 9 && data[index] != 13 && data[index] != 10) {
                                    buffer.append(data[index]);
                                }
                                continue;
                            // After '=': leading whitespace is skipped, a quote starts a quoted
                            // value, and any other character starts an unquoted value.
                            case 5:
                                // A quote opens a value only before any unquoted character; in
                                // x=a"b the value is a"b.
                                if((data[index] == 39 || data[index] == 34) && unquotedValue == 0) {
                                    quote = data[index];
                                    state = 6;
                                } else if(data[index] == 62) {
                                    state = STATE_DISPATCH;
                                    String value = buffer.toString();
                                    if(value != null && value.length() > 0) {
                                        attrs.setValue(lastAttribute, value);
                                    } else {
                                        attrs.setValue(lastAttribute, "");
                                    }

                                    buffer = new StringBuffer();
                                    --index;
                                    // The same comment-end adjustment as in state 3.
                                    if(inCommentTag != 0 && data[index] == 45 && data[index - 1] == 45) {
                                        index -= 2;
                                    }
                                } else if(data[index] == 47 && (data.length > index + 1 && data[index + 1] == 62 || data.length > index + 3 && data[index + 1] == 45 && data[index + 2] == 45 && data[index + 3] == 62)) {
                                    tagKind = 3;
                                } else if(data[index] != 32 && data[index] != 9 && data[index] != 13 && data[index] != 10) {
                                    unquotedValue = 1;
                                    buffer.append(data[index]);
                                } else if(unquotedValue != 0) {
                                    state = 3;
                                    String value = buffer.toString();
                                    if(value != null && value.length() > 0) {
                                        attrs.setValue(lastAttribute, value);
                                    } else {
                                        attrs.setValue(lastAttribute, "");
                                    }

                                    buffer = new StringBuffer();
                                    unquotedValue = 0;
                                }
                                continue;
                            // Quoted value: everything up to the matching quote is kept, including
                            // '>' and the other quote kind, and the whole value is entity-decoded
                            // before it is stored.
                            case 6:
                                if(data[index] == quote) {
                                    state = 3;
                                    String value = Entities.decode(buffer.toString());
                                    if(value != null && value.length() > 0) {
                                        attrs.setValue(lastAttribute, value);
                                    } else {
                                        attrs.setValue(lastAttribute, "");
                                    }

                                    buffer = new StringBuffer();
                                } else {
                                    buffer.append(data[index]);
                                }
                                continue;
                            case STATE_DISPATCH:
                                // tagKind is 1 for open, 2 for close and 3 for self-closing.
                                // handleTag tests its bits, so a self-closing tag is pushed and
                                // then popped.
                                this.handleTag(name, attrs, (short)tagKind);
                                name = null;
                                // A tag read from inside a comment returns to state 10, and the
                                // step back lets state 10 examine the current position for "-->"
                                // or another mtt tag.
                                if(inCommentTag != 0) {
                                    state = 10;
                                    --index;
                                } else {
                                    state = 0;
                                }

                                // The per-tag values go back to their defaults for the next tag.
                                tagKind = 1;
                                attrs = new ByRecord();
                                lastAttribute = -1;
                                // Abort point: the stack is emptied, the flags are cleared and the
                                // open deck is not published. The finally block runs on this
                                // return as well.
                                if(this.abortRequested) {
                                    this.elementStack.removeAllElements();
                                    System.gc();
                                    this.parsing = false;
                                    this.abortRequested = false;
                                    return;
                                }
                                continue;
                            // Skips a processing instruction up to the first '>'.
                            case 8:
                                if(data[index] == 62) {
                                    state = 0;
                                }
                                continue;
                            // After "<!": a declaration is skipped up to its '>', while "--" right
                            // after "<!" opens a comment.
                            case 9:
                                if(data[index] == 62) {
                                    state = 0;
                                    declarationStart = 1;
                                } else if(data[index] == 45 && data.length > index + 1 && data[index + 1] == 45 && declarationStart != 0) {
                                    state = 10;
                                    declarationStart = 1;
                                    // Skips the second dash, so the comment body starts after
                                    // "<!--".
                                    ++index;
                                } else {
                                    declarationStart = 0;
                                }
                                continue;
                            // Comment body: skipped until "-->", except that "mtt" or "/mtt", each
                            // letter in either case, anywhere in the body starts a tag. So
                            // "<!--mttbr-->" produces a line-break node, while other comments
                            // produce nothing.
                            case 10:
                                if(data[index] == 45 && data.length > index + 2 && data[index + 1] == 45 && data[index + 2] == 62) {
                                    inCommentTag = 0;
                                    state = 0;
                                    // Index lands on the '>', which the loop then steps past; the
                                    // mtt tests below run on that '>' and cannot match.
                                    index += 2;
                                }

                                // Closing form: the loop consumes the '/' and state 2 reads the
                                // name from the next character, so "<!--/mttapp-->" closes an
                                // mttapp.
                                if(data.length > index + 3 && data[index] == 47 && (data[index + 1] == 109 || data[index + 1] == 77) && (data[index + 2] == 116 || data[index + 2] == 84) && (data[index + 3] == 116 || data[index + 3] == 84)) {
                                    state = 2;
                                    tagKind = 2;
                                    inCommentTag = 1;
                                } else if(data.length > index + 2 && (data[index] == 109 || data[index] == 77) && (data[index + 1] == 116 || data[index + 1] == 84) && (data[index + 2] == 116 || data[index + 2] == 84)) {
                                    state = 2;
                                    tagKind = 1;
                                    inCommentTag = 1;
                                    --index;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch(Exception e) {
                    this.elementStack.removeAllElements();
                    System.gc();
                    e.printStackTrace();
                    // a deck is published only while one is open (lists not yet handed over): not
                    // a missing one, nor the one already shown
                    if(this.imageList != null) {
                        this.closeDocument();
                    }
                    return;
                }
                finally {
                    // Runs on every exit, so each parse starts with an empty stack and clear
                    // flags. On a normal end, a deck whose closing wml tag never arrived is not
                    // handed to the browser.
                    this.elementStack.removeAllElements();
                    System.gc();
                    this.parsing = false;
                    this.abortRequested = false;
                }

            }
        }
    }

    //This essentially creates the tree
    private void handleTag(String name, ByRecord attrs, short tagKind) {
        // Turns one dispatched tag into changes to the tree. Bit 1 of tagKind opens: a node of the
        // matching class and type is built, given the attributes its tag keeps, attached to
        // currentNode when one is set, and pushed. Bit 2 closes. Kind 3 does both, so inside a
        // deck "<br/>" leaves the stack as it was.
        if(((tagKind & 1) > 0)) {
            if(!this.elementStack.empty()) {
                // The parent is the top open element. With an empty stack, currentNode keeps
                // whatever it last held, which is null after closeDocument.
                this.currentNode = (TreeNode)this.elementStack.peek();
            }

            //Add the root of the tree
            if(StringUtil.same(name, "wml")) {
                // A wml tag starts a fresh deck: the document reference is dropped, a garbage
                // collection is requested, and new lists replace those of any deck that was still
                // open.
                this.document = null;
                System.gc();
                this.document = new WmlDocument();
                this.document.pageUrl = this.requestedUrl;
                this.document.baseUrl = this.url;
                this.document.postData = this.postData;
                this.imageList = new NodeList();
                this.inputList = new NodeList();
                this.eventList = new NodeList();
                this.timerList = new NodeList();
                DeckNode root;
                (root = new DeckNode()).setType(200);
                this.document.setRoot(root);
                if(this.currentNode != null) {
                    this.currentNode.addChild(root);
                }

                this.elementStack.push(root);
            } else if(StringUtil.same(name, "meta")) {
                //metadata, its attributes are not kept
                LeafNode node;
                (node = new LeafNode()).setType(208);
                for(int i = 0; i < attrs.size(); ++i) {
                    StringUtil.same(attrs.getName(i), "name");
                    StringUtil.same(attrs.getName(i), "content");
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "onevent")) {
                // Stores the value of its type attribute and joins eventList.
                TextItem node = new TextItem();
                node.setType(210);
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("type", attrs.getName(i))) {
                        node.eventType = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.document.lastNode = node;
                this.elementStack.push(node);
                this.eventList.add(node);
            } else if(StringUtil.same(name, "card")) {
                // Card, type 201. Only title, onenterforward and ontimer are stored; the first
                // card with a title also gives the document its title, and ontimer is trimmed
                // before it becomes targetUrl.
                AnchorNode node = new AnchorNode();
                node.setType(201);
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "title")) {
                        node.title = attrs.getValue(i);
                        if(this.document.title == null) {
                            this.document.title = node.title;
                        }
                    } else if(StringUtil.same(attrs.getName(i), "id")) {
                    } else if(StringUtil.same(attrs.getName(i), "onenterforward")) {
                        node.onEnterForward = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "onenterbackward")) {
                    } else if(StringUtil.same(attrs.getName(i), "ontimer")) {
                        node.targetUrl = attrs.getValue(i).trim();
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                // A card joins eventList only when its ontimer target is non-empty. For example
                // ontimer=" #next " becomes "#next" and is listed, while ontimer=" " trims to
                // empty and is not.
                if(node.targetUrl != null && node.targetUrl.length() > 0) {
                    this.eventList.add(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "anchor") || StringUtil.same(name, "access")) {
                // anchor and access share type 203 and keep no attributes.
                CardNode node;
                (node = new CardNode()).setType(203);
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "title")) {
                        ;
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "a")) {
                //Anchor
                FileRequest node = new FileRequest();
                node.setType(202);

                //Only the href attribute is kept
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "href")) {
                        node.href = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "do")) {
                // do, type 204, keeps no attributes.
                DoNode node = new DoNode();
                node.setType(204);

                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "type")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "name")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "lable")) {
                        ;
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "go")) {
                //request
                GoNode node = new GoNode();
                // go keeps href, method and sendreferer.
                node.setType(205);

                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "href")) {
                        node.href = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "method")) {
                        node.method = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "sendreferer")) {
                        // sendreferer is true only for a value matching "true". Any other value
                        // sets false, and without the attribute the field keeps its default.
                        if(StringUtil.same(attrs.getValue(i), "true")) {
                            node.sendReferer = true;
                        } else {
                            node.sendReferer = false;
                        }
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "img")) {
                //an image
                ImageItem node;
                (node = new ImageItem()).setType(206);

                // img keeps src and alt. Every image joins imageList, which closeDocument hands
                // over.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "src")) {
                        node.src = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "alt")) {
                        node.alt = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.imageList.add(node);
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "input")) {
                InputNode node;
                (node = new InputNode()).setType(207);

                // input keeps name, value, type, format, size and maxlength.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "emptyok")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "name")) {
                        node.name = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "value")) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "size")) {
                        // size and maxlength go through Long.parseLong, so a non-numeric value
                        // such as size="ten" throws. That ends the whole parse in its catch block,
                        // which publishes the deck built so far.
                        node.size = Long.parseLong(attrs.getValue(i));
                    } else if(StringUtil.same(attrs.getName(i), "title")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "type")) {
                        node.type = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "format")) {
                        node.format = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "defaultvalue")) {
                        // defaultvalue and value both set node.value, so the later one in the tag
                        // wins: value="a" defaultvalue="b" leaves "b".
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "maxlength")) {
                        node.maxLength = Long.parseLong(attrs.getValue(i));
                    } else if(StringUtil.same(attrs.getName(i), "tabindex")) {
                        ;
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                // Inputs share inputList with select nodes.
                this.inputList.add(node);
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "option")) {
                //an option in a drop down for example
                OptionNode node;
                (node = new OptionNode()).setType(211);

                // option keeps only value.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "title")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "value")) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "onpick")) {
                        ;
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "p")) {
                //paragraph
                ParagraphNode node;
                (node = new ParagraphNode()).setType(212);

                // p, type 212, keeps no attributes.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "mode")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "aligh")){

                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "postfield")) {
                //a name/value pair of posted form data
                PostFieldNode node;
                (node = new PostFieldNode()).setType(213);

                // postfield stores its name and value.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "name")) {
                        node.name = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "value")) {
                        node.value = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "prev")) {
                // prev and refresh take no attributes.
                PrevNode node = new PrevNode();
                node.setType(214);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "refresh")) {
                RefreshNode node = new RefreshNode();
                node.setType(215);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "select")) {
                //a drop down
                TextValueItem node;
                (node = new TextValueItem()).setType(216);

                // select stores name and value and, like input, joins inputList.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "name")) {
                        node.name = attrs.getValue(i);
                    } else if(StringUtil.same(attrs.getName(i), "title")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "value")) {
                        node.value = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.inputList.add(node);
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "timer")) {
                //only the value is kept
                TextNode node;
                (node = new TextNode()).setType(217);

                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same(attrs.getName(i), "name")) {
                        ;
                    } else if(StringUtil.same(attrs.getName(i), "value")) {
                        node.value = attrs.getValue(i);
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                // Every timer is listed in timerList for the document.
                this.timerList.add(node);
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "b")) {
                //bold text
                BoldNode node;
                (node = new BoldNode()).setType(221);

                // Of the inline style tags, b, small, i and strong become lastNode, while u, big
                // and em do not.
                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "small")) {
                //Small text
                SeparatorNode node;
                (node = new SeparatorNode()).setType(222);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "i")) {
                //Italic text
                SimpleRequest node;
                (node = new SimpleRequest()).setType(225);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "u")) {
                //underlined text
                UnderlineNode node;
                (node = new UnderlineNode()).setType(226);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "strong")) {
                //strong
                StrongNode node;
                (node = new StrongNode()).setType(223);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "big")) {
                //big
                BigNode node;
                (node = new BigNode()).setType(224);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "em")) {
                //emphasised text
                EmphasisNode node;
                (node = new EmphasisNode()).setType(227);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "br")) {
                // A br written without a slash is pushed and stays open, so the text and tags that
                // follow become its children until some closing tag pops it; "<br/>" is popped at
                // once.
                LineBreakNode node;
                (node = new LineBreakNode()).setType(220);

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "setvar")) {
                //sets a variable
                SetVarNode node;
                (node = new SetVarNode()).setType(228);

                // setvar keeps no attributes.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("name", attrs.getName(i))) {
                        ;
                    } else if(StringUtil.same("value", attrs.getName(i))) {
                        ;
                    }
                }

                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttmore")) {
                CheckNode node;
                (node = new CheckNode()).setType(301);

                // mttmore, type 301, takes no attributes.
                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mtttext")) {
                ListNode node;
                (node = new ListNode()).setType(218);

                // mtttext gets the same type 218 as plain text, with its text taken from
                // defaultvalue.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttmark")) {
                NamedValue node;
                (node = new NamedValue()).setType(303);

                // mttmark keeps defaultvalue as its text, plus href and title.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    } else if(StringUtil.same("href", attrs.getName(i))) {
                        node.href = attrs.getValue(i);
                    } else if(StringUtil.same("title", attrs.getName(i))) {
                        node.title = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttcopy")) {
                TableNode node;
                (node = new TableNode()).setType(304);

                // mttcopy, type 304, keeps only defaultvalue as its text.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttsms")) {
                TitledRecord node;
                (node = new TitledRecord()).setType(305);

                // mttsms, mttmms and mtttel each keep defaultvalue as text, plus value and href,
                // under types 305, 306 and 309.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    } else if(StringUtil.same("value", attrs.getName(i))) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same("href", attrs.getName(i))) {
                        node.href = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttmms")) {
                AudioNode node;
                (node = new AudioNode()).setType(306);

                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    } else if(StringUtil.same("value", attrs.getName(i))) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same("href", attrs.getName(i))) {
                        node.href = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mtttel")) {
                UrlEntry node;
                (node = new UrlEntry()).setType(309);

                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    } else if(StringUtil.same("value", attrs.getName(i))) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same("href", attrs.getName(i))) {
                        node.href = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttclose")) {
                BreakNode node;
                (node = new BreakNode()).setType(307);
                // mttclose, type 307, keeps only defaultvalue as its text.
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    }
                }

                this.currentNode.addChild(node);
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttapp")) {
                //only added when the browser's mask includes the requested app
                ShortTitledRecord node;
                (node = new ShortTitledRecord()).setType(308);
                for(int i = 0; i < attrs.size(); ++i) {
                    if(StringUtil.same("defaultvalue", attrs.getName(i))) {
                        node.text = attrs.getValue(i);
                    } else if(StringUtil.same("value", attrs.getName(i))) {
                        node.value = attrs.getValue(i);
                    } else if(StringUtil.same("cmd", attrs.getName(i))) {
                        node.cmd = attrs.getValue(i);
                    } else if(StringUtil.same("app", attrs.getName(i))) {
                        // app goes through Short.parseShort, so a non-numeric value, or one
                        // outside the short range such as 40000, throws and ends the parse in its
                        // catch block.
                        node.app = Short.parseShort(attrs.getValue(i));
                    }
                }

                // The node is kept only when the bits overlap. For example, app 4 with keyMask 6
                // is kept, and app 1 with keyMask 6 is not attached (only pushed, for its closing tag).
                if((this.browser.keyMask & node.app) != 0) {
                    this.currentNode.addChild(node);
                    this.document.lastNode = node;
                }
                this.elementStack.push(node);
            } else if(StringUtil.same(name, "mttbr")) {
                LineBreakNode node;
                (node = new LineBreakNode()).setType(220);
                // mttbr builds the same type-220 node as br.
                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.document.lastNode = node;
                this.elementStack.push(node);
            } else {
                //fallback for unrecognised tags
                GenericNode node = new GenericNode();
                // Unknown tags get type 0 and are pushed like any other, so their closing tags
                // keep the stack in step.
                node.setType(0);
                if(this.currentNode != null) {
                    this.currentNode.addChild(node);
                }

                this.currentNode = node;
                this.elementStack.push(node);
            }
        }

        // Bit 2 closes: the top entry is popped whatever its name, so "<p><b>x</p>" pops b and
        // leaves p open. The last entry is never popped here. The size test and the pop run under
        // the stack's lock as one step.
        if((tagKind & 2) > 0) {
            synchronized(this.elementStack) {
                if(this.elementStack.size() > 1) {
                    this.elementStack.pop();
                }
            }

            // A closing wml finishes the deck. "<wml/>" on an empty stack pushes the root, skips
            // the pop above because only one entry exists, and then publishes a deck holding only
            // the root.
            if(StringUtil.same(name, "wml")) {
                this.closeDocument();
            }
        }

    }
}
