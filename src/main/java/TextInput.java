/**
 * Text entry engine supporting multi-tap (SMS-style) and numeric input.
 * For multi-tap, pressing the same key repeatedly cycles through all
 * characters on that key.
 * For numeric mode, only the digit is entered.
 */
public final class TextInput {

    /** Multi-tap character table: each key maps to its character options */
    private final byte[][] multiTapTable;

    /** Direct numeric table: each key maps to its digit */
    private final byte[][] numericTable;

    /** Active input table (multi-tap or numeric) */
    private byte[][] activeTable;

    /** Input buffer for the composed text */
    byte[] buffer;

    /** Delay counter: resets each key press, triggers letter commit on timeout */
    private int idleTicks;

    /** Current physical key being processed */
    private byte pendingKey;

    /** Physical key from the last key press (for rotation detection) */
    private byte lastKey;

    /** Current character index within the active key's character options */
    private byte tapIndex;

    /** Number of characters currently in the buffer */
    public static byte bufferLength = 0;

    /** Currently selected character being composed */
    private byte currentChar;

    /** Set when the entered code is accepted by GameLoop.matchCode */
    public static boolean codeEntered;

    /** Most recently entered code bytes */
    public static byte[] enteredCode;

    /** True when in numeric-only mode (simplified single-tap) */
    private boolean numericMode;

    /** Numeric value of the entered digits in numeric mode */
    public int value;

    /**
     * Constructs the text input engine with empty buffer, idle state,
     * and default mode set to multi-tap.
     */
    public TextInput( int mode ) {
        this.idleTicks = 0;
        this.pendingKey = 0;
        this.lastKey = 0;
        this.tapIndex = 0;
        // 62 marks "no pending character"; every commit path checks it.
        this.currentChar = 62;
        this.numericMode = false;
        this.value = 0;
        this.multiTapTable = new byte[][] {
            { 62 }, { 17 }, { 18, 33, 34, 35 }, { 19, 36, 37, 38 }, { 20, 39, 40, 41 },
            { 21, 42, 43, 44 }, { 22, 45, 46, 47 }, { 23, 48, 49, 50, 51 }, { 24, 52, 53, 54 },
            { 25, 55, 56, 57, 58 }, { 10, 14 }, { 16, 0 }
        };
        this.numericTable = new byte[][] {
            { 62 }, { 17 }, { 18 }, { 19 }, { 20 },
            { 21 }, { 22 }, { 23 }, { 24 }, { 25 }, { 10 }, { 16 }
        };
        // The buffer holds at most 7 characters, indexes 0..6, which is why checks compare against
        // 6.
        this.buffer = new byte[7];
        // The mode argument is ignored; input always starts in multi-tap mode.
        setMode( 1 );
    }

    /**
     * Switches between multi-tap and numeric input modes.
     */
    public final void setMode( int mode ) {
        switch( mode ) {
            case 1: {
                this.activeTable = multiTapTable;
                this.numericMode = false;
                break;
            }
            case 2: {
                this.activeTable = numericTable;
                this.numericMode = true;
                break;
            }
        }
    }

    /**
     * Called each game loop tick. Advances the idle timer and commits
     * the pending character to the buffer on timeout.
     */
    public final void tick( int deltaTime ) {
        idleTicks += deltaTime;

        // After 1 second with an uncommitted character, commit it to the buffer
        if( this.idleTicks > 1000 && this.currentChar != 62 && bufferLength <= 6 ) {
            // A leading 0 from the multi-tap table is dropped instead of stored.
            if( bufferLength < 1 && this.currentChar == 0 ) {
                this.tapIndex = 0;
                this.currentChar = 62;
                return;
            } else if( bufferLength <= 6 ) {
                this.buffer[bufferLength] = this.currentChar;
                ++bufferLength;
                this.tapIndex = 0;
                this.currentChar = 62;
            }
        }
        // Wrap the idle counter after 1.2 seconds
        if( this.idleTicks > 1200 ) {
            this.idleTicks = 0;
        }
    }

    /**
     * Processes a physical key press for text input.
     * Handles confirm, backspace and multi-tap character cycling.
     */
    public final void onKey( int keyCode ) {
        // Key -7, -22 or -5 (soft key / select) → check and evaluate entered text
        if( ( keyCode == -7 || keyCode == -22 || keyCode == -5 ) && ( bufferLength > 0 || ( this.currentChar != 62 && this.currentChar != 0 ) ) ) {
            // Commit any remaining pending character before evaluating
            // With the buffer full (7 characters) the pending one has no room and is dropped.
            if( this.currentChar != 62 && bufferLength <= 6 ) {
                this.buffer[bufferLength] = this.currentChar;
                ++bufferLength;
                this.currentChar = 62;
                this.tapIndex = 0;
            }

            // In numeric mode, convert buffer digits to integer value
            if( this.numericMode ) {
                this.value = 0;
                for( int i = 0; i < bufferLength; ++i ) {
                    // Digits are stored offset by 16, so a buffer of 17,18 gives 12.
                    this.value = this.buffer[i] - 16 + this.value * 10;
                }
            }
            // Store entered code and check if it matches any game code
            TextInput.enteredCode = new byte[bufferLength];
            System.arraycopy(this.buffer, 0, TextInput.enteredCode, 0, bufferLength);
            // The code is copied at its exact length, so matchCode sees no unused trailing slots.
            if( GameLoop.matchCode(TextInput.enteredCode) ) {
                TextInput.codeEntered = true;
            }
            MenuScreen2.textInputActive = false;
            this.tapIndex = 0;
            this.currentChar = 62;
        }

        // Key -6 or -21 (soft key) → backspace (delete last character)
        if((keyCode == -6 || keyCode == -21) && bufferLength > 0 ) {
            this.tapIndex = 0;
            this.currentChar = 62;
            // This removes the last stored character; a pending uncommitted one is discarded
            // instead.
            --bufferLength;
        }

        this.idleTicks = 0;

        // Only translate key if buffer has room
        if( bufferLength <= 6 ) {
            // Map physical key code to logical key index (0-9 numeric)
            switch(keyCode) {
                case 48: {
                    // '0'
                    this.pendingKey = 11;
                    break;
                }
                case 49: {
                    // '1'
                    this.pendingKey = 1;
                    break;
                }
                case 50: {
                    // '2'
                    this.pendingKey = 2;
                    break;
                }
                case 51: {
                    // '3'
                    this.pendingKey = 3;
                    break;
                }
                case 52: {
                    // '4'
                    this.pendingKey = 4;
                    break;
                }
                case 53: {
                    // '5'
                    this.pendingKey = 5;
                    break;
                }
                case 54: {
                    // '6'
                    this.pendingKey = 6;
                    break;
                }
                case 55: {
                    // '7'
                    this.pendingKey = 7;
                    break;
                }
                case 56: {
                    // '8'
                    this.pendingKey = 8;
                    break;
                }
                case 57: {
                    // '9'
                    this.pendingKey = 9;
                    break;
                }
                case 42: {
                    // '*'
                    if( !this.numericMode ) {
                        this.pendingKey = 10;
                        break;
                    }
                    // In numeric mode '*' maps to row 0 like an unknown key, so it enters nothing.
                    this.pendingKey = 0;
                    break;
                }
                default: {
                    // Unknown keys, including the soft keys above, map to row 0, whose only entry
                    // is 62. A confirm or delete therefore leaves no pending character.
                    this.pendingKey = 0;
                    break;
                }
            }

            // If a different key than last was pressed (in numeric mode any key), commit the previous character
            if( ( this.lastKey != this.pendingKey || this.numericMode ) && this.currentChar != 62 && bufferLength <= 6 ) {
                // A leading space is dropped, and the new key is still taken below.
                if( bufferLength < 1 && this.currentChar == 0 ) {
                    this.currentChar = 62;
                    this.tapIndex = 0;
                } else {
                    this.buffer[bufferLength] = this.currentChar;
                    ++bufferLength;
                    this.tapIndex = 0;
                    this.currentChar = 62;
                }
            }

            // Advance multi-tap index, wrapping around to first character
            ++this.tapIndex;
            if( this.tapIndex > this.activeTable[this.pendingKey].length - 1 ) {
                this.tapIndex = 0;
            }
            // Select the character at the current tap index
            this.currentChar = this.activeTable[this.pendingKey][this.tapIndex];
            this.lastKey = this.pendingKey;
        }
    }

    /**
     * Draws the input buffer text and the currently selected character.
     */
    public final void drawText( int x, int y ) {
        BaseScreen.font.drawText( this.buffer, x, y, bufferLength );
        // The pending character blinks off between 400 and 700 ms of idle time.
        if( this.idleTicks < 400 || this.idleTicks > 700 ) {
            BaseScreen.font.drawItem( this.currentChar, x + BaseScreen.font.textWidth( this.buffer, bufferLength ), y );
        }
    }
}
